package com.altatix.scene.code

import com.altatix.client.response.ImpactFile
import com.altatix.client.response.ImpactResponse
import com.altatix.diagram.DiagramSource
import com.altatix.scene.SceneException
import com.altatix.scene.look.BlockLook
import com.altatix.scene.look.OwnLooks
import com.altatix.scene.model.BlockShape
import com.altatix.scene.model.CalloutKind
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneCompiler
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptCallout
import com.altatix.scene.script.ScriptFlow
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptStep
import com.altatix.scene.source.CodeFiles

/**
 * Builds the scene for impact analysis: where a change reaches, ring by ring, with the tests
 * that reach it. It is one ordinary [SceneScript] run through [SceneCompiler].
 *
 * A ring is a set of CALLERS, not a predicted runtime effect, and the words say so. The rings
 * stop at three calls away.
 */
public object ImpactScenes {
  /** Ring titles keyed by distance in calls. */
  private val RING: Map<Int, String> =
    mapOf(1 to "One call away", 2 to "Two calls away", 3 to "Three calls away")

  /** Tone per ring: the change itself warm, then cooling with distance. */
  private val TONE: Map<Int, String> =
    mapOf(0 to "orange", 1 to "yellow", 2 to "blue", 3 to "muted")

  /**
   * @throws SceneException 422 when the change touches no function the map knows.
   */
  public fun scene(impact: ImpactResponse, code: CodeFiles): Scene {
    if (impact.changed.isEmpty()) {
      throw SceneException(
        422,
        "${impact.label.ifBlank { "This change" }} changes no function the map knows, so nothing ripples out.",
      )
    }
    // Changed files come first, so a path listed both as changed and as affected keeps its changed
    // entry and its level.
    val files = (impact.changed + impact.affected).distinctBy { it.path }
    val byPath = files.associateBy { it.path }
    // Tests that are already in the scene as files get no second block.
    val tests = impact.tests.filterNot { it in byPath }.distinct()
    val inScene = (files.map { it.path } + tests).toSet()

    // Links run from the callee to its caller, labelled with the caller. Self-calls are dropped.
    val links = code.calls
      .filter { it.from in inScene && it.to in inScene && it.from != it.to }
      .mapIndexed { i, call -> ScriptLink(from = call.to, to = call.from, label = "called by ${call.from.substringAfterLast('/')}", id = "l$i") }

    val looks = buildMap<String, BlockLook> {
      for (f in files) {
        // Clamping keeps TONE.getValue from throwing on a level outside 0 to 3.
        val level = f.level.coerceIn(0, 3)
        put(f.path, BlockLook(BlockShape.BOX, TONE.getValue(level), if (level == 0) "jump" else "call", if (level == 0) 3 else 2))
      }
      for (t in tests) put(t, BlockLook(BlockShape.SLAB, "green", "guard", 1))
    }

    val blocks = files.map { f ->
      val level = f.level.coerceIn(0, 3)
      ScriptBlock(
        id = f.path,
        label = f.path.substringAfterLast('/'),
        kind = if (level == 0) "changed" else "$level call${if (level == 1) "" else "s"} away",
        detail = listOfNotNull(f.path, f.functions.joinToString(", ").ifBlank { null }, f.via?.let { "via $it" }).joinToString("\n"),
        source = DiagramSource(f.path, f.line ?: 1),
      )
    } + tests.map { t ->
      ScriptBlock(id = t, label = t.substringAfterLast('/'), kind = "test", detail = t, source = DiagramSource(t, 1))
    }

    // --- steps: the ring story --------------------------------------------------------------
    val steps = mutableListOf<ScriptStep>()
    val shown = mutableListOf<String>()                                   // anchor set, in order

    // Levels are clamped exactly as for the looks, so a level above 3 joins ring 3 and a negative
    // one joins ring 0. Sorting makes the steps run outward from the change, and RING.getValue
    // only ever sees 1 to 3.
    val rings = files.groupBy { it.level.coerceIn(0, 3) }.toSortedMap()
    for ((level, ring) in rings) {
      // Snapshot taken before this ring is added, so a step only animates calls from earlier
      // rings. Calls inside one ring are not animated until the last step.
      val before = shown.toSet()
      shown += ring.map { it.path }
      val lit = ring.map { it.path }.toSet()
      val calls = links.filter { it.to in lit && it.from in before }     // callers pulling in
      steps += ScriptStep(
        title = if (level == 0) "What changed" else RING.getValue(level),
        body = ring.map { sentence(it) },
        add = ring.map { it.path },
        focus = ring.map { it.path },
        flows = calls.map { ScriptFlow(it.key()) },
      )
    }

    if (tests.isNotEmpty()) {
      val before = shown.toSet()
      shown += tests
      val calls = links.filter { it.to in tests && it.from in before }
      steps += ScriptStep(
        title = "Tests that reach it",
        body = tests.map { "${it.substringAfterLast('/')} ($it)" },
        add = tests,
        focus = tests,
        flows = calls.map { ScriptFlow(it.key()) },
      )
    }

    steps += ScriptStep(
      title = "How far it goes",
      body = listOfNotNull(
        "${impact.changed.size} changed files reach ${files.count { it !in impact.changed }} more within three calls" +
          (if (tests.isEmpty()) "" else ", and ${tests.size} tests") + ".",
        impact.layers.filter { it.changed + it.affected > 0 }
          .joinToString("; ") { "${it.layer}: ${it.changed} changed, ${it.affected} reached" }
          .ifBlank { null },
      ) + impact.notes,
      focus = shown.toList(),                                            // zooms out to everything
      flows = links.map { ScriptFlow(it.key(), dots = 1) },
      callout = ScriptCallout(
        kind = CalloutKind.INSIGHT.id,
        text = "Callers found in the index, up to three calls away: what can be reached, not every effect at run time.",
      ),
    )

    val script = SceneScript(
      title = impact.label.ifBlank { "Impact" },
      summary = "Where ${impact.label.ifBlank { "the change" }} reaches, ring by ring.",
      blocks = blocks,
      links = links,
      steps = steps,
      notes = impact.notes,
    )
    // Looks are keyed by path, which is the same id the blocks use, so every block finds its look.
    return SceneCompiler(OwnLooks(looks)).scene(script)
  }

  /** "What a block stands for": the file, what changes in it, and how the ring was reached. */
  private fun sentence(f: ImpactFile): String {
    // With no functions only the file name remains. For example, "a/B.kt" with functions f and g,
    // via x, gives "B.kt: f, g (via x)".
    val fns = if (f.functions.isEmpty()) "" else ": ${f.functions.joinToString(", ")}"
    val via = f.via?.let { " (via $it)" } ?: ""
    return "${f.path.substringAfterLast('/')}$fns$via"
  }
}
