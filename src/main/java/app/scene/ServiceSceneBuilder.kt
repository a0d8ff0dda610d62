/*
 * Builds a service-map scene from a ServiceGraph: each node becomes a block styled by its role,
 * every link is drawn, and only links that carry traffic drive the animated steps and the layout.
 * Roles are matched by string key against a fixed ordered list with a fallback. The same Role
 * instances serve for both looks and grouping, so each node gets exactly one look and one story
 * group. ScriptSummarizer turns the blocks, traffic links and groups into steps, and SceneCompiler
 * compiles the script with an OverrideLookProvider and ConstraintPlacement.
 */
package app.scene

import com.altatix.diagram.DiagramSource
import com.altatix.scene.look.BlockLook
import com.altatix.scene.model.BlockShape
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.services.ServiceGraph
import com.altatix.scene.services.ServiceNode
import com.altatix.scene.story.StoryGroup

/**
 * Turns a service graph into a playable scene. Each node becomes a block whose look follows its
 * declared role; links that carry no traffic are drawn but left out of the animated links.
 */
object ServiceSceneBuilder {

    /** One look per kind of part on the board. */
    private class Role(val key: String, val title: String, val look: BlockLook)

    /**
     * List order sets the order of story groups. Keys must equal the role strings on nodes; any
     * other string gets fallbackRole.
     */
    private val roles = listOf(
        Role("front", "The front door", BlockLook(BlockShape.BOX, "purple", "gateway", height = 2)),
        Role("run", "What runs", BlockLook(BlockShape.BOX, "blue", "server", height = 3)),
        Role("queue", "Messages between the parts", BlockLook(BlockShape.QUEUE, "orange", "queue", height = 1)),
        Role("data", "Where the data lives", BlockLook(BlockShape.CYLINDER, "green", "database", height = 2)),
        Role("cache", "What is kept close", BlockLook(BlockShape.CYLINDER, "purple", "cache", height = 2)),
        Role("files", "Where the files live", BlockLook(BlockShape.CYLINDER, "yellow", "storage", height = 2)),
        Role("settings", "Settings and secrets", BlockLook(BlockShape.SLAB, "red", "lock", height = 1)),
    )

    /**
     * fallbackRole is not in roles, so roleOf never matches its key; a node whose role is
     * literally "other" still lands here through the fallback.
     */
    private val fallbackRole = Role("other", "Everything else", BlockLook(BlockShape.BOX, "muted", "box", height = 2))

    /**
     * This is a linear search where the first match wins; an empty or unknown role string gives
     * fallbackRole.
     */
    private fun roleOf(name: String): Role = roles.firstOrNull { it.key == name } ?: fallbackRole

    fun buildScene(graph: ServiceGraph): Scene {
        // An empty graph is rejected with 422, carrying the graph's first note when it has one.
        if (graph.nodes.isEmpty()) {
            // With no notes and title "shop", the message reads "shop declares no services to
            // play."
            throw StatusException(422, graph.notes.firstOrNull() ?: "${graph.title} declares no services to play.")
        }
        // Duplicate ids keep their first node only; links are not deduplicated.
        val nodes = graph.nodes.distinctBy { it.id }
        // Ids come from the position in graph.links, so a link keeps the same id in the full list
        // and the traffic subset.
        val scriptLinks = graph.links.mapIndexed { index, link ->
            ScriptLink(from = link.from, to = link.to, label = link.label, id = "l$index")
        }
        // The index refers to graph.links, which works only because scriptLinks has the same
        // length and order.
        val trafficLinks = scriptLinks.filterIndexed { index, _ -> graph.links[index].traffic }

        // Each block's look comes from its declared role.
        val look = nodes.associate { it.id to roleOf(it.role).look }

        // Blocks follow deduplicated node order; a blank name falls back to the kind, and the
        // source carries only file and start line.
        val blocks = nodes.map {
            ScriptBlock(
                id = it.id,
                label = it.name.ifBlank { it.kind },
                kind = it.kind,
                detail = it.detail,
                source = DiagramSource(file = it.file, startLine = it.line),
                logo = it.logo,
            )
        }

        // Roles are compared by instance; roleOf returns the shared instances, so every node lands
        // in exactly one group. Roles with no nodes yield no group.
        val groups = roles.plus(fallbackRole)
            .mapNotNull { role ->
                nodes.filter { roleOf(it.role) == role }
                    .takeIf { it.isNotEmpty() }
                    ?.let { StoryGroup(role.title, it.map(ServiceNode::id)) }
            }
        // The facts hold a single line, counting blocks after duplicate ids were dropped.
        val factLines = buildList {
            add("${blocks.size} parts declared in ${graph.title}: what is configured to run, not what is running now.")
        }
        // A graph note wins. Otherwise, with 5 links of which 3 carry traffic, the note reads "2
        // links only configure"; it is null when every link carries traffic.
        val note = graph.notes.firstOrNull() ?: if (scriptLinks.size > trafficLinks.size) {
            "${scriptLinks.size - trafficLinks.size} links only configure (settings read, volumes mounted): drawn, but nothing travels them."
        } else null

        // Steps are built from traffic links only, while tagStyles maps each block id to its role
        // look's tone and hideBlocks is passed as true.
        val steps = ScriptSummarizer.summarize(
            blocks = blocks,
            links = trafficLinks,
            groups = groups,
            lines = factLines,
            calloutText = note,
            tagStyles = look.mapValues { it.value.tone },
            hideBlocks = true,
        )
        // The script keeps every link, so links without traffic are still drawn.
        val script = SceneScript(
            title = graph.title,
            summary = "How the parts ${graph.title} declares use each other, one kind at a time.",
            blocks = blocks,
            links = scriptLinks,
            steps = steps,
            notes = graph.notes,
        )
        // The look map has one entry per deduplicated node id, taken from its role.
        val lookProvider = OverrideLookProvider(look)
        // Only traffic links constrain placement, while the script still draws every link.
        return SceneCompiler(lookProvider, ConstraintPlacement(trafficLinks.map { it.from to it.to })).compileScene(script)
    }
}
