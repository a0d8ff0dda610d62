/*
 * Builds a compiled scene from a reading tour and the indexed code files. Each tour step keeps
 * only those of its files found on the map, or all of them when the map lists no files, and steps
 * left empty are dropped. The union of kept files then decides which calls become links. One
 * FileBlocks instance gives every file its look and script block. ScriptSummarizer turns blocks,
 * links, groups and notes into steps that SceneCompiler compiles with those looks.
 */
package app.scene

import com.altatix.client.response.MapTourResponse
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptLimits
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.source.CodeFiles
import com.altatix.scene.story.StoryGroup

/** Turns a reading tour into a scene: the tour's files on the map, the calls between
 *  them, and the stops as groups. */
object TourSceneBuilder {

    fun buildScene(tour: MapTourResponse, codeFiles: CodeFiles): Scene {
        val files = codeFiles.byPath
        val stops = tour.steps.map { step ->
            step to step.files.filter { it in files || codeFiles.files.isEmpty() }.distinct()
        }.filter { it.second.isNotEmpty() }
        // When every step ends up empty, a 422 is thrown instead of building an empty scene.
        if (stops.isEmpty()) {
            throw StatusException(422,
                "The reading tour has no stops with files on the map yet. Open the map once the folder is indexed.")
        }
        val shownFiles = stops.flatMap { it.second }.distinct()
        val shownSet = shownFiles.toSet()
        // Self-calls and calls touching files outside the tour are dropped before indexing, so
        // link ids run l0, l1 and so on without gaps; a count of 1 gives "1 call" and 3 gives "3
        // calls".
        val links = codeFiles.calls
            .filter { it.from in shownSet && it.to in shownSet && it.from != it.to }
            .mapIndexed { index, call ->
                ScriptLink(call.from, call.to,
                    label = "${call.calls} call${if (call.calls == 1) "" else "s"}", id = "l$index")
            }

        // Sharing one FileBlocks assigns layer colors in order of first appearance in shownFiles.
        val blocks = FileBlocks()
        val looks = shownFiles.associateWith { blocks.blockLookFor(files[it]) }
        val scriptBlocks = shownFiles.map { path ->
            val facts = files[path]
            // The tip is the path, then "module x" and "layer y" lines, with blank values skipped.
            val tip = listOfNotNull(path,
                facts?.module?.takeIf { it.isNotBlank() }?.let { "module $it" },
                facts?.layer?.takeIf { it.isNotBlank() }?.let { "layer $it" },
            ).joinToString("\n")
            blocks.toScriptBlock(path, facts, tip)
        }
        val groups = stops.map { (step, stepFiles) ->
            StoryGroup(
                title = step.title.takeUnless { it.isNullOrBlank() },
                blocks = stepFiles,
                words = listOfNotNull(step.detail.takeUnless { it.isNullOrBlank() }),
            )
        }
        // With 5 steps and 2 of them left empty, this gives 2.
        val droppedStops = tour.steps.size - stops.size
        val notes = tour.notes.ifEmpty {
            listOf("${scriptBlocks.size} files the tour visits, and the calls between them.")
        }
        // A stale tour's message takes precedence over the dropped-stops message.
        val issue = when {
            tour.stale -> "The narrated tour was written for an older version of the code; ask the map to explain again."
            droppedStops > 0 -> "$droppedStops stops name files no longer on the map, so they are left out."
            else -> null
        }
        val steps = ScriptSummarizer.summarize(
            blocks = scriptBlocks, links = links, groups = groups, lines = notes, calloutText = issue,
            tagStyles = looks.mapValues { it.value.tone }, hideBlocks = true)
        // Any evidence value other than "ai" gets the computed note.
        val evidenceNote = when (tour.evidence) {
            "ai" -> "Narrated by ${tour.model ?: "the model"}, every file checked against the map."
            else -> "Computed from the map: entry points, layers, clusters."
        }
        val script = SceneScript("Reading tour", evidenceNote, scriptBlocks, links, steps, tour.notes)
        return SceneCompiler(
            OverrideLookProvider(looks), limits = ScriptLimits(steps.size),
        ).compileScene(script)
    }
}
