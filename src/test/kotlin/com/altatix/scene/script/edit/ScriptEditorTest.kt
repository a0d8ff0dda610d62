/*
 * Checks ScriptEditor, which applies a batch of ScriptEdit operations read from JSON and then
 * compiles the result. It also checks single edits such as RemoveBlock, SetPhase and RemovePhase
 * applied directly with applyTo. An edit that cannot be made is refused as a problem placed by the
 * edit's 1-based position in the batch.
 */
package com.altatix.scene.script.edit

import com.altatix.client.Json
import com.altatix.scene.look.Looks
import com.altatix.scene.script.SceneCompiler
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptFlow
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptPath
import com.altatix.scene.script.ScriptPeek
import com.altatix.scene.script.ScriptPlay
import com.altatix.scene.script.ScriptProblem
import com.altatix.scene.script.ScriptResult
import com.altatix.scene.script.ScriptStep
import com.altatix.scene.script.ScriptTag
import com.altatix.scene.script.ScriptWay
import com.altatix.scene.script.ScriptZone
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import tools.jackson.core.type.TypeReference

class ScriptEditorTest {
    private val editor = ScriptEditor(SceneCompiler(Looks))

    private val script = SceneScript(
        title = "Orders",
        blocks = listOf(ScriptBlock("a", "Api", "service"), ScriptBlock("b", "Store", "database")),
        links = listOf(ScriptLink("a", "b")),
        steps = listOf(ScriptStep("Both", add = listOf("a", "b"), flows = listOf(ScriptFlow("a>b")))),
    )

    /**
     * Each JSON object names its operation in op, and the whole array is read as ScriptEdits
     * through the shared mapper.
     */
    private fun edits(json: String): List<ScriptEdit> =
        Json.mapper.readValue(json, object : TypeReference<List<ScriptEdit>>() {})

    @Test
    fun `a batch of edits read from JSON is applied and compiled`() {
        // Edits apply in order: the step inserted at 2 comes after Both, and moving it from 2 to 1
        // puts it first. Removing link a>b last also clears Both's flow over it, so that step
        // compiles with no flows.
        val batch = edits(
            """[
              {"op": "set_heading", "title": "Checkout"},
              {"op": "set_block", "block": {"id": "c", "label": "Queue", "kind": "queue"}},
              {"op": "set_link", "link": {"from": "b", "to": "c"}},
              {"op": "insert_step", "at": 2, "step": {"title": "Queue", "add": ["b", "c"], "flows": ["b>c"]}},
              {"op": "move_step", "from": 2, "to": 1},
              {"op": "remove_link", "key": "a>b"}
            ]""",
        )
        val result = editor.apply(script, batch) as ScriptResult.Compiled
        assertEquals("Checkout", result.scene.title)
        assertEquals(listOf("Queue", "Both"), result.scene.steps.map { it.title })
        assertEquals(listOf("b>c"), result.scene.links.map { it.id })
        assertEquals(emptyList<Any>(), result.scene.steps[1].flows)
    }

    @Test
    fun `a batch with an edit that cannot be made is refused by its place`() {
        // remove_step at 1 succeeds on the one-step script, so only the second and third edits are
        // refused, numbered 2 and 3, and the whole batch comes back Refused.
        val batch = edits("""[{"op": "remove_step", "at": 1}, {"op": "remove_block", "id": "x"}, {"op": "remove_zone", "id": "z"}]""")
        assertEquals(
            ScriptResult.Refused(
                listOf(
                    ScriptProblem(ScriptPath.edit(2), "there is no block x"),
                    ScriptProblem(ScriptPath.edit(3), "there is no zone z"),
                ),
            ),
            editor.apply(script, batch),
        )
    }

    @Test
    fun `removing a block scrubs it from links, flows, steps, plays and zones`() {
        val step = ScriptStep(
            "Both",
            add = listOf("a", "b"),
            flows = listOf(ScriptFlow("a>b")),
            tags = listOf(ScriptTag("b", "hot")),
            linePeeks = listOf(ScriptPeek("b"), ScriptPeek("a")),
            play = ScriptPlay("break", "Break it", ways = listOf(ScriptWay("b down", block = "b"))),
        )
        // Removing b drops the link a>b, the zone holding only b, the flow over that link, b's
        // tag, the break play whose way names b, and b from add. The line peek at b becomes null
        // so the peek at a keeps index 1.
        val edited = RemoveBlock("b").applyTo(
            script.copy(steps = listOf(step), zones = listOf(ScriptZone("z", "Data", listOf("b")))),
        )
        assertEquals(listOf("a"), edited.blocks.map { it.id })
        assertEquals(emptyList<ScriptLink>(), edited.links)
        assertEquals(emptyList<ScriptZone>(), edited.zones)
        assertEquals(
            ScriptStep("Both", add = listOf("a"), linePeeks = listOf(null, ScriptPeek("a"))),
            edited.steps.single(),
        )
    }

    @Test
    fun `phases rename and fold their steps along`() {
        val phased = script.copy(
            phases = listOf(com.altatix.scene.script.ScriptPhase("early"), com.altatix.scene.script.ScriptPhase("late")),
            steps = listOf(script.steps[0].copy(phase = "early")),
        )
        // Renaming early to first through was carries the step's phase along.
        val renamed = SetPhase(com.altatix.scene.script.ScriptPhase("first"), was = "early").applyTo(phased)
        assertEquals("first", renamed.steps.single().phase)
        // Removing first folds its steps into late, and the padded target " late " is trimmed
        // before it is matched.
        assertEquals("late", RemovePhase("first", into = " late ").applyTo(renamed).steps.single().phase)
    }
}
