/*
 * Checks how a walk evaluation is laid onto an activity diagram. RunPath.visits turns evaluated
 * steps into node visits, each with the edge taken to reach it. RunScenes.scene refuses runs it
 * cannot play with a 422 SceneException. One six-node chain from start to end serves every case,
 * and each node sits on its own line so that a step's line picks its node.
 */
package com.altatix.scene.run

import com.altatix.client.response.ActivityDiagram
import com.altatix.client.response.ActivityEdge
import com.altatix.client.response.ActivityNode
import com.altatix.client.response.NamedValue
import com.altatix.client.response.WalkEvaluation
import com.altatix.client.response.WalkEvaluation.WalkOutcome
import com.altatix.client.response.WalkEvaluation.WalkStep
import com.altatix.scene.SceneException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RunScenesTest {
    /**
     * Start and end line are both set to line, so each node spans a single line, and the id is
     * reused for the two other string arguments.
     */
    private fun node(id: String, kind: String, line: Int) = ActivityNode(id, kind, id, id, line, line)

    private val diagram = ActivityDiagram(
        "f", "f", "F.kt", 1, 6, true,
        listOf(node("s", "start", 1), node("d", "decision", 2), node("m", "merge", 3), node("a", "action", 4), node("r", "return", 5), node("e", "end", 6)),
        listOf(ActivityEdge("e1", "s", "d"), ActivityEdge("e2", "d", "m", "yes"), ActivityEdge("e3", "m", "a"), ActivityEdge("e4", "a", "r"), ActivityEdge("e5", "r", "e")),
    )

    /**
     * The outcome defaults to returned, so the walk stops at a return node unless a test says
     * otherwise.
     */
    private fun run(vararg steps: WalkStep, outcome: String = "returned") =
        WalkEvaluation(true, steps.toList(), WalkOutcome(outcome))

    @Test
    fun `the path crosses joins, merges repeated steps on a card and stops at a return`() {
        val visits = RunPath.visits(
            diagram,
            run(
                WalkStep(2, "branch"),
                WalkStep(4, "assign", values = listOf(NamedValue("x", "1"))),
                WalkStep(4, "statement", values = listOf(NamedValue("x", "2"))),
                WalkStep(5, "return"),
                WalkStep(4, "assign"),
            ),
        )
        assertEquals(listOf("s", "d", "m", "a", "r"), visits.map { it.node })
        assertEquals(listOf(null, "e1", "e2", "e3", "e4"), visits.map { it.edge })
        // The folded visit keeps the later step's values, x = 2, but the index of its first step,
        // 1 in the step list.
        assertEquals(listOf(NamedValue("x", "2")), visits[3].values)
        assertEquals(1, visits[3].step)
    }

    @Test
    fun `a run that ends walks on to the end node`() {
        val open = diagram.copy(edges = diagram.edges + ActivityEdge("e6", "a", "e"))
        val visits = RunPath.visits(open, run(WalkStep(4, "assign"), outcome = "ended"))
        assertEquals(listOf("s", "d", "m", "a", "e"), visits.map { it.node })
        assertEquals("e6", visits.last().edge)
    }

    @Test
    fun `a run that cannot be played is refused with a 422`() {
        fun refusal(diagram: ActivityDiagram, evaluation: WalkEvaluation) =
            assertThrows<SceneException> { RunScenes.scene(diagram, evaluation) }.let { it.status to it.message }

        assertEquals(
            422 to "f has no activity diagram to play a run on.",
            refusal(diagram.copy(supported = false), run()),
        )
        assertEquals(
            422 to "Ruby is not evaluated yet",
            refusal(diagram, WalkEvaluation(false, emptyList(), notes = listOf("Ruby is not evaluated yet", "later"))),
        )
        assertEquals(
            422 to "The run reached no step of f: nothing was evaluated.",
            refusal(diagram.copy(nodes = diagram.nodes.drop(1)), run(WalkStep(9, "assign"))),
        )
    }
}
