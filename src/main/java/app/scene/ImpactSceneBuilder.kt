/*
 * Turns an impact response and the code index into a compiled, stepped scene. buildScene merges
 * the changed and reached files by path and adds tests that are not already among them. It keeps
 * the index's call edges between those files, reversed to point from callee to caller, and gives
 * each file a look and a block. It then emits one step per distance ring in ascending order, a
 * tests step and a closing summary. A shared revealed set grows across the steps, so each step
 * flows only links whose source appeared in an earlier step.
 */
package app.scene

import com.altatix.client.response.ImpactCount
import com.altatix.client.response.ImpactFile
import com.altatix.client.response.ImpactResponse
import com.altatix.diagram.DiagramSource
import com.altatix.scene.look.BlockLook
import com.altatix.scene.model.BlockShape
import com.altatix.scene.model.CalloutKind
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptCallout
import com.altatix.scene.script.ScriptFlow
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptStep
import com.altatix.scene.source.CodeFiles

/**
 * Builds an impact scene: the changed files, the files they reach within
 * three calls, and the tests that reach them, revealed ring by ring.
 */
object ImpactSceneBuilder {

    /** Ring color by distance from the change. */
    private val ringColors = mapOf(
        0 to "orange",     // the change itself
        1 to "yellow",     // one call away
        2 to "blue",       // two calls away
        3 to "muted"       // three calls away
    )

    private val ringLabels = mapOf(
        1 to "One call away",
        2 to "Two calls away",
        3 to "Three calls away"
    )

    /**
     * Builds the scene. Throws StatusException(422) when the change touched
     * nothing the map knows.
     */
    fun buildScene(response: ImpactResponse, codeFiles: CodeFiles): Scene {
        // The check looks only at changed files, so a response with reached files but no changed
        // ones still fails before anything is built.
        if (response.changed.isEmpty()) {
            throw StatusException(
                422,
                (response.label.ifBlank { "This change" }) + " changes no function the map knows, so nothing ripples out."
            )
        }

        // Blocks: every changed or reached file, plus tests as their own slabs.
        val affectedItems = (response.changed + response.affected).distinctBy { it.path }
        // A test that is also a reached file stays a ring block rather than a slab, and repeated
        // test paths collapse to one, e.g. tests [T.kt, T.kt, X.kt] with X.kt reached leaves
        // [T.kt].
        val tests = response.tests.filter { path -> affectedItems.none { it.path == path } }.distinct()
        val sceneFiles = affectedItems.map { it.path } + tests
        // Block ids are paths, so each path appears once here, and the link filter needs both
        // endpoints in this set.
        val fileSet = sceneFiles.toSet()

        // Links: every known call edge among the scene files, from callee to caller.
        val links = codeFiles.calls
            .filter { it.from in fileSet && it.to in fileSet && it.from != it.to }
            .mapIndexed { i, edge ->
                ScriptLink(
                    from = edge.to,
                    to = edge.from,
                    label = "called by " + edge.from.substringAfterLast('/'),
                    id = "l$i"
                )
            }

        // Looks: rings colored, the changed file large and orange, tests as slabs.
        val looks = affectedItems.associate { item ->
            val ring = item.level.coerceIn(0, 3)
            // The level is clamped so getValue cannot throw: level 5 becomes ring 3 (muted), and a
            // negative level becomes ring 0 and is drawn as the change.
            item.path to BlockLook(
                shape = BlockShape.BOX,
                tone = ringColors.getValue(ring),
                glyph = if (ring == 0) "jump" else "call",
                height = if (ring == 0) 3 else 2
            )
        } + tests.associateWith { BlockLook(BlockShape.SLAB, "green", "guard", 1) }

        // The kind text depends on the ring: ring 1 gives "1 call away" and ring 2 gives "2 calls
        // away". A blank function list and a null via are dropped from the detail, and a missing
        // line falls back to 1.
        val blocks = affectedItems.map { item ->
            val ring = item.level.coerceIn(0, 3)
            ScriptBlock(
                id = item.path,
                label = item.path.substringAfterLast('/'),
                kind = if (ring == 0) "changed" else "$ring call" + (if (ring == 1) "" else "s") + " away",
                detail = listOfNotNull(
                    item.path,
                    item.functions.joinToString(", ").takeIf { it.isNotBlank() },
                    item.via?.let { "via $it" }
                ).joinToString("\n"),
                source = DiagramSource(item.path, item.line ?: 1)
            )
        } + tests.map { path ->
            ScriptBlock(
                id = path,
                label = path.substringAfterLast('/'),
                kind = "test",
                detail = path,
                source = DiagramSource(path, 1)
            )
        }

        // Steps: one per ring, in order, each flowing the links from earlier rings into it.
        val revealed = mutableSetOf<String>()
        val steps = mutableListOf<ScriptStep>()
        // The sorted map yields rings 0 to 3 in order, and a ring with no files produces no step.
        affectedItems.groupBy { it.level.coerceIn(0, 3) }
            .toSortedMap()
            .forEach { (ring, items) ->
                val before = revealed.toSet()
                // The snapshot is taken before this ring is added, so links between two files of
                // the same ring never flow in its step.
                revealed.addAll(items.map { it.path })
                val ringFiles = items.map { it.path }.toSet()
                // getValue is safe here because ring is between 1 and 3 whenever the label map is
                // consulted.
                steps.add(
                    ScriptStep(
                        title = if (ring == 0) "What changed" else ringLabels.getValue(ring),
                        body = items.map(::describeFile),
                        focus = items.map { it.path },
                        add = items.map { it.path },
                        flows = links.filter { it.to in ringFiles && it.from in before }
                            .map { ScriptFlow(it.key()) }
                    )
                )
            }

        // A step for the tests.
        if (tests.isNotEmpty()) {
            // Because links run callee to caller, a link that flows here comes from a revealed
            // file into a test that calls it.
            val before = revealed.toSet()
            revealed.addAll(tests)
            steps.add(
                ScriptStep(
                    title = "Tests that reach it",
                    body = tests.map { "${it.substringAfterLast('/')} ($it)" },
                    focus = tests,
                    add = tests,
                    flows = links.filter { it.to in tests.toSet() && it.from in before }
                        .map { ScriptFlow(it.key()) }
                )
            )
        }

        // Closing: the summary with the per-layer counts, flowing every link.
        val layerLine = response.layers.filter { it.changed + it.affected > 0 }
            .joinToString("; ") { describeCount(it) }
        // With 2 changed files, 5 reached files and 3 tests, this reads "2 changed files reach 5
        // more within three calls, and 3 tests." It is followed by the layer line if any layer has
        // a nonzero count, then the response notes.
        val headline = listOfNotNull(
            "${response.changed.size} changed files reach ${response.affected.size} more within three calls" +
                (if (tests.isEmpty()) "" else ", and ${tests.size} tests") + ".",
            layerLine.takeIf { it.isNotBlank() }
        ) + response.notes
        // The final step sets no focus, re-adds every revealed path and flows all links at once
        // with one dot each.
        steps.add(
            ScriptStep(
                title = "How far it goes",
                body = headline,
                add = revealed.toList(),
                callout = ScriptCallout(
                    CalloutKind.INSIGHT.id,
                    "Callers found in the index, up to three calls away: what can be reached, not every effect at run time."
                ),
                flows = links.map { ScriptFlow(it.key(), dots = 1) }
            )
        )

        val script = SceneScript(
            title = response.label.ifBlank { "Impact" },
            summary = "Where " + (response.label.ifBlank { "the change" }) + " reaches, ring by ring.",
            blocks = blocks,
            links = links,
            steps = steps,
            notes = response.notes
        )

        // The per-file looks built above are supplied as overrides to the compiler.
        return SceneCompiler(OverrideLookProvider(looks)).compileScene(script)
    }

    private fun describeFile(item: ImpactFile): String {
        val functions = if (item.functions.isEmpty()) "" else ": " + item.functions.joinToString(", ")
        val via = item.via?.let { " (via $it)" } ?: ""
        // For path "src/a/B.kt", functions [f, g] and via "C.kt", this returns "B.kt: f, g (via
        // C.kt)".
        return item.path.substringAfterLast('/') + functions + via
    }

    /**
     * Produces, for example, "core: 1 changed, 4 reached".
     */
    private fun describeCount(count: ImpactCount): String =
        "${count.layer}: ${count.changed} changed, ${count.affected} reached"
}
