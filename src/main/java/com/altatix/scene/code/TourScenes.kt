package com.altatix.scene.code

import com.altatix.client.response.MapTourResponse
import com.altatix.scene.SceneException
import com.altatix.scene.look.OwnLooks
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneCompiler
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptLimits
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.source.CodeFiles
import com.altatix.scene.story.Story
import com.altatix.scene.story.StoryGroup

/** Turn a reading tour into the scene it walks. */
object TourScenes {
    /** Compile the stops into a scene: every stop becomes a story
     * group, and the calls between the stops' files are the links. */
    fun scene(tour: MapTourResponse, code: CodeFiles): Scene {
        val known = code.byPath

        // Keep only the stops that still name files on the map; when the
        // map has no files at all, every named file is kept.
        val stops = tour.steps
            .map { it to it.files.filter { path -> path in known || code.files.isEmpty() }.distinct() }
            .filter { (_, files) -> files.isNotEmpty() }

        // When the map has files, a stop is kept only if one of its files is on the map. A stop
        // that names no files is dropped even when the map is empty.
        if (stops.isEmpty()) {
            throw SceneException(
                422,
                "The reading tour has no stops with files on the map yet. Open the map once the folder is indexed.",
            )
        }

        // A file that several stops visit becomes one block, placed where it first appears, though
        // it stays in each stop's group.
        val paths = stops.flatMap { (_, files) -> files }.distinct()
        // Both ends of each call are looked up in this set. Calls from a file to itself are left
        // out.
        val inScene = paths.toSet()

        // The calls BETWEEN the stops' files are the links; each label
        // counts its calls.
        val links = code.calls
            .filter { call -> call.from in inScene && call.to in inScene && call.from != call.to }
            .mapIndexed { i, call ->
                ScriptLink(
                    call.from,
                    call.to,
                    "${call.calls} call" + if (call.calls == 1) "" else "s",
                    "l$i",
                )
            }

        // Looks of our own for every file in the scene.
        val fileLooks = FileLooks()
        // Looks are taken in path order, so layer tones follow the order in which files first
        // appear in the tour.
        val looks = paths.associateWith { fileLooks.look(known[it]) }

        val blocks = paths.map { path ->
            val file = known[path]
            val detail = listOfNotNull(
                path,
                file?.module?.takeIf { it.isNotBlank() }?.let { "module $it" },
                file?.layer?.takeIf { it.isNotBlank() }?.let { "layer $it" },
            ).joinToString("\n")
            fileLooks.block(path, file, detail)
        }

        // STEPS: one group per stop; the title names the stop, followed
        // by its files and its own detail sentence.
        val dropped = tour.steps.size - stops.size
        val groups = stops.map { (step, files) ->
            StoryGroup(
                step.title.ifBlank { null },
                files,
                listOfNotNull(step.detail.ifBlank { null }),
            )
        }
        val notes = tour.notes.ifEmpty { listOf("${blocks.size} files the tour visits, and the calls between them.") }
        // A stale tour's note takes precedence over the dropped-stops note, and at most one note
        // is passed on.
        val note = when {
            tour.stale -> "The narrated tour was written for an older version of the code; ask the map to explain again."
            // For example, a tour of 5 steps that keeps 3 stops reports that 2 stops are left out.
            dropped > 0 -> "$dropped stops name files no longer on the map, so they are left out."
            else -> null
        }
        // Each file's tone, by path.
        val tones = looks.mapValues { (_, look) -> look.tone }
        val steps = Story.script(blocks, links, groups, notes, note, tones = tones, floor = true)

        val by = if (tour.evidence == "ai") {
            "Narrated by ${tour.model ?: "the model"}, every file checked against the map."
        } else {
            "Computed from the map: entry points, layers, clusters."
        }

        // The script limits are sized to the number of story steps built above.
        return SceneCompiler(OwnLooks(looks), limits = ScriptLimits(steps.size)).scene(
            SceneScript(
                "Reading tour",
                by,
                blocks,
                links,
                steps,
                tour.notes,
            ),
        )
    }
}
