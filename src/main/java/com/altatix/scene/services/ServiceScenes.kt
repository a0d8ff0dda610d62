/*
 * Sorts each service node of a ServiceGraph into a chapter by its role, building script blocks,
 * one story group per populated chapter and a look per block, then hands them to Story.script and
 * SceneCompiler. Roles that match no entry in CHAPTERS fall into OTHER. Every link is drawn, but
 * only links flagged as traffic feed the story steps and the LeadingEdges placement. An empty
 * graph is rejected before anything is built.
 */
package com.altatix.scene.services

import com.altatix.diagram.DiagramSource
import com.altatix.scene.SceneException
import com.altatix.scene.look.BlockLook
import com.altatix.scene.look.OwnLooks
import com.altatix.scene.layout.LeadingEdges
import com.altatix.scene.model.BlockShape
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneCompiler
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.story.Story
import com.altatix.scene.story.StoryGroup

/**
 * Turns a [ServiceGraph] into a playable scene, grouping the services by their
 * detected role.
 */
object ServiceScenes {

    /** A chapter of the play: one role, its seat in the story, its look. */
    private class Chapter(val role: String, val title: String, val look: BlockLook)

    /**
     * List order sets the order of the story groups, with OTHER appended last; because chapterOf
     * takes the first match, a repeated role would always resolve to its earlier entry.
     */
    private val CHAPTERS = listOf(
        Chapter("front", "The front door", BlockLook(BlockShape.BOX, "purple", "gateway", 2)),
        Chapter("run", "What runs", BlockLook(BlockShape.BOX, "blue", "server", 3)),
        Chapter("queue", "Messages between the parts", BlockLook(BlockShape.QUEUE, "orange", "queue", 1)),
        Chapter("data", "Where the data lives", BlockLook(BlockShape.CYLINDER, "green", "database", 2)),
        Chapter("cache", "What is kept close", BlockLook(BlockShape.CYLINDER, "purple", "cache", 2)),
        Chapter("files", "Where the files live", BlockLook(BlockShape.CYLINDER, "yellow", "storage", 2)),
        Chapter("settings", "Settings and secrets", BlockLook(BlockShape.SLAB, "red", "lock", 1)),
    )
    /**
     * Catch-all for any role not listed in CHAPTERS, such as "worker".
     */
    private val OTHER = Chapter("other", "Everything else", BlockLook(BlockShape.BOX, "muted", "box", 2))

    /**
     * Compile [graph] into a playable scene. Throws
     * [SceneException] (422) when the graph declares no
     * services.
     */
    fun scene(graph: ServiceGraph): Scene {
        /**
         * The 422 message prefers the graph's first note and only falls back to the generated
         * sentence when there are no notes.
         */
        if (graph.nodes.isEmpty()) {
            throw SceneException(
                422, graph.notes.firstOrNull() ?: "${graph.title} declares no services to play.",
            )
        }
        /**
         * When ids repeat, the first node is kept and later ones are dropped, while links are not
         * filtered against the surviving nodes.
         */
        val nodes = graph.nodes.distinctBy { it.id }
        /**
         * Ids follow positions in graph.links, so the third link becomes "l2"; the traffic filter
         * relies on links staying index-aligned with graph.links.
         */
        val links = graph.links.mapIndexed { i, l ->
            ScriptLink(from = l.from, to = l.to, label = l.label, id = "l$i")
        }
        // Only links that carry traffic drive the story and the layout.
        val traffic = links.filterIndexed { i, _ -> graph.links[i].traffic }

        /**
         * Chapter is not a data class, so the group filter compares identity, which works because
         * this always returns one of the shared instances.
         */
        fun chapterOf(role: String) = CHAPTERS.firstOrNull { it.role == role } ?: OTHER
        val looks = nodes.associate { it.id to chapterOf(it.role).look }
        /**
         * A node with a blank name is labelled by its kind instead.
         */
        val blocks = nodes.map { node ->
            val service = node.name.ifBlank { node.kind }
            ScriptBlock(
                id = node.id,
                label = service,
                kind = node.kind,
                detail = node.detail,
                source = DiagramSource(file = node.file, startLine = node.line),
                logo = node.logo,
            )
        }
        /**
         * Chapters with no nodes produce no group, so the story skips them rather than showing
         * empty sections.
         */
        val groups = (CHAPTERS + OTHER).mapNotNull { chapter ->
            val ids = nodes.filter { chapterOf(it.role) == chapter }.map { it.id }
            if (ids.isEmpty()) null else StoryGroup(title = chapter.title, blocks = ids)
        }
        /**
         * Counts the links that carry no traffic; for example, 5 links with 3 carrying traffic
         * give 2.
         */
        val quiet = links.size - traffic.size
        val opening = "${blocks.size} parts declared in ${graph.title}: what is configured to run, " +
            "not what is running now."
        /**
         * A graph note takes precedence; with no note and every link carrying traffic there is no
         * warning.
         */
        val warning = graph.notes.firstOrNull()
            ?: if (quiet > 0) "$quiet links only configure (settings read, volumes mounted): " +
                "drawn, but nothing travels them." else null
        val script = SceneScript(
            title = graph.title,
            summary = "How the parts ${graph.title} declares use each other, one kind at a time.",
            blocks = blocks,
            links = links,
            steps = Story.script(
                blocks = blocks,
                links = traffic,
                groups = groups,
                whole = listOf(opening),
                warning = warning,
                tones = looks.mapValues { it.value.tone },
                floor = true,
            ),
            notes = graph.notes,
        )
        /**
         * Placement sees only traffic pairs, so configuration-only links are drawn but do not
         * shape the layout.
         */
        return SceneCompiler(
            looks = OwnLooks(looks),
            placement = LeadingEdges(traffic.map { it.from to it.to }),
        ).scene(script)
    }
}
