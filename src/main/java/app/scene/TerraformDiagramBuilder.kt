package app.scene

import com.altatix.client.response.InfraDiagram
import com.altatix.client.response.InfraNode
import com.altatix.diagram.DiagramSource
import com.altatix.scene.infra.CloudChapter
import com.altatix.scene.look.BlockLook
import com.altatix.scene.model.BlockShape
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.story.StoryGroup

/**
 * A Terraform configuration read back as a scene.
 *
 * Each [CloudChapter] selects the blocks whose category it lists: they take its [CloudChapter.look]
 * and are grouped under its [CloudChapter.title]. A block that selects no chapter falls into the
 * [fallbackChapter].
 */
internal object TerraformDiagramBuilder {

    /**
     * Order matters: chapterOf takes the first chapter listing a category, so a category listed
     * twice goes to the earlier chapter. Groups also appear in this order, with the fallback last.
     */
    private val CHAPTERS: List<CloudChapter> = listOf(
        CloudChapter(
            categories = setOf("edge", "network"),
            title = "The front door",
            look = BlockLook(BlockShape.BOX, "purple", "gateway", 2)
        ),
        CloudChapter(
            categories = setOf("compute", "container"),
            title = "What runs",
            look = BlockLook(BlockShape.BOX, "blue", "server", 3)
        ),
        CloudChapter(
            categories = setOf("integration"),
            title = "Messages between the parts",
            look = BlockLook(BlockShape.QUEUE, "orange", "queue", 1)
        ),
        CloudChapter(
            categories = setOf("database"),
            title = "Where the data lives",
            look = BlockLook(BlockShape.CYLINDER, "green", "database", 2)
        ),
        CloudChapter(
            categories = setOf("storage"),
            title = "Where the files live",
            look = BlockLook(BlockShape.CYLINDER, "yellow", "storage", 2)
        ),
        CloudChapter(
            categories = setOf("analytics"),
            title = "Where the data is studied",
            look = BlockLook(BlockShape.CYLINDER, "pink", "storage", 2)
        ),
        CloudChapter(
            categories = setOf("iot"),
            title = "The devices",
            look = BlockLook(BlockShape.BOX, "pink", "network", 2)
        ),
        CloudChapter(
            categories = setOf("monitoring"),
            title = "Keeping watch",
            look = BlockLook(BlockShape.SLAB, "muted", "wait", 1)
        ),
        CloudChapter(
            categories = setOf("security"),
            title = "Who may do what",
            look = BlockLook(BlockShape.SLAB, "red", "lock", 1)
        )
    )

    /** The collector for everything no named chapter selects. */
    private val fallbackChapter = CloudChapter(
        categories = emptySet(),
        title = "Everything else",
        look = BlockLook(BlockShape.BOX, "muted", "box", 2)
    )

    /**
     * Condenses a comma-separated `via` target list. Targets sharing the part before their last `.`
     * collapse to one entry with a count (`namespace ×20`); a single target stays as written. Text with
     * fewer than two targets is returned unchanged.
     */
    fun condenseVia(text: String): String {
        // Each target loses a leading "via", so "via a.x, a.y" yields a.x and a.y. Blank pieces
        // are dropped. For example, "via ns.a, ns.b, other" condenses to "via ns ×2, other".
        val targets = text.split(',').map { it.trim().removePrefix("via").trim() }.filter { it.isNotEmpty() }
        // Returning the input rather than the trimmed target keeps a lone target's "via" prefix
        // and spacing exactly as given.
        if (targets.size < 2) return text
        // Insertion order keeps entries in first-seen order. A target with no '.' keys on itself,
        // so repeats of it still collapse with a count.
        val groups = LinkedHashMap<String, MutableList<String>>()
        for (target in targets) groups.getOrPut(target.substringBeforeLast('.')) { mutableListOf() }.add(target)
        return "via ${groups.entries.joinToString(", ") { (namespace, members) ->
            if (members.size == 1) members.single() else "$namespace ×${members.size}"
        }}"
    }

    /** The chapter a part of the system belongs to. */
    fun chapterOf(node: InfraNode): CloudChapter =
        CHAPTERS.firstOrNull { node.category in it.categories } ?: fallbackChapter

    /** Reads a Terraform configuration into a scene the editor can load. */
    fun toScene(diagram: InfraDiagram): Scene {
        // Plumbing is left off stage: the diagram shows it under its Plumbing slate.
        val nodes = diagram.nodes.filter { !it.minor }.distinctBy { it.id }
        // Only plumbing, or no nodes at all, leaves nothing to place, so the request is refused
        // with status 422.
        if (nodes.isEmpty()) {
            val root = diagram.root.ifEmpty { "This folder" }
            throw StatusException(422, "$root configures no services to play, only plumbing.")
        }
        val ids = nodes.map { it.id }.toSet()
        // Only edges between shown nodes survive, without self-loops or repeats of the same from,
        // to and kind. Wire ids are numbered after filtering, so they run l0, l1 and so on without
        // gaps.
        val links = diagram.edges
            .filter { it.from in ids && it.to in ids && it.from != it.to }
            .distinctBy { Triple(it.from, it.to, it.kind) }
            .mapIndexed { i, e -> ScriptLink(
                from = e.from, to = e.to,
                label = when (e.kind) {
                    "depends_on" -> "depends_on"
                    "via" -> condenseVia(e.label)
                    else -> e.label
                },
                id = "l$i"
            ) }

        // Modules take the fallback look; every other service takes its chapter's.
        val looks: Map<String, BlockLook> = nodes.associate { node ->
            node.id to (if (node.kind == "module") fallbackChapter.look else chapterOf(node).look)
        }

        val blocks = nodes.map { node ->
            val header = "${node.service} ${node.name}"
            // A resource block reads like the file it is written in.
            val lines = buildList {
                add(node.type)
                node.details.mapTo(this) { "${it.name} = ${it.value}" }
                node.repeat?.let { add("one block, many: $it") }
            }
            ScriptBlock(
                id = node.id,
                label = header,
                kind = node.service,
                detail = lines.joinToString("\n"),
                source = DiagramSource(file = node.file, startLine = node.line, endLine = node.endLine, symbolId = node.id),
                logo = node.icon
            )
        }

        // A module is grouped by its category's chapter even though its look is the fallback one.
        // Chapters with no blocks are dropped.
        val groups = (CHAPTERS + fallbackChapter).mapNotNull { chapter ->
            val parts = nodes.filter { chapterOf(it) == chapter }.map { it.id }
            if (parts.isEmpty()) null else StoryGroup(title = chapter.title, blocks = parts)
        }

        val plumbing = diagram.nodes.count { it.minor }
        // Dependency links are drawn but excluded from the summary and from placement constraints.
        val stated = links.filter { it.label != "depends_on" }
        val summary = buildList {
            val root = diagram.root.ifEmpty { "the folder root" }
            add("${blocks.size} services in $root, configured in Terraform: what is declared, not what is deployed.")
        }
        val plumbingNote = if (plumbing > 0) {
            "$plumbing pieces of plumbing (attachments, rules, policies) are left off stage. " +
                "The diagram shows them under Plumbing."
        } else {
            // With no plumbing, the first diagram note is shown instead, or nothing if there are
            // no notes.
            diagram.notes.firstOrNull()
        }
        val tones = looks.mapValues { it.value.tone }
        val compiled = ScriptSummarizer.summarize(blocks, stated, groups, summary, plumbingNote, tagStyles = tones, hideBlocks = true)

        val root = diagram.root.ifEmpty { "this configuration" }
        val script = SceneScript(
            title = diagram.root.ifEmpty { "Terraform" },
            summary = "How $root fits together, one part of the system at a time.",
            blocks = blocks,
            links = links,
            steps = compiled,
            notes = diagram.notes
        )
        // Placement is constrained only by the stated links, each taken as a from-to pair.
        return SceneCompiler(OverrideLookProvider(looks), ConstraintPlacement(stated.map { it.from to it.to }))
            .compileScene(script)
    }
}
