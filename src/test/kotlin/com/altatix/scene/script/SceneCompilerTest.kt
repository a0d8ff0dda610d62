/*
 * Checks SceneCompiler, which validates a SceneScript and either places it as a scene or refuses
 * it with every problem, each prefixed by its place, such as step 1 or link a>c. compile returns
 * ScriptResult.Compiled or Refused, while scene throws a 422 SceneException instead of refusing. A
 * two-block script with one link and one step is the base that each test copies and breaks.
 */
package com.altatix.scene.script

import com.altatix.diagram.DiagramSource
import com.altatix.scene.SceneException
import com.altatix.scene.look.Looks
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SceneCompilerTest {
    private val compiler = SceneCompiler(Looks)

    /**
     * Only a has source lines, 10 to 20, so a peek can land on a but never on b.
     */
    private val blocks = listOf(
        ScriptBlock("a", "Api", "service", source = DiagramSource("Api.kt", 10, 20)),
        ScriptBlock("b", "Store", "database"),
    )
    /**
     * The padded title checks trimming. The flow a>b names the link by its from>to key because the
     * link has no id.
     */
    private val good = SceneScript(
        title = " Orders ",
        blocks = blocks,
        links = listOf(ScriptLink("a", "b", "save")),
        steps = listOf(ScriptStep("Both", add = listOf("a", "b"), flows = listOf(ScriptFlow("a>b")))),
    )

    /**
     * The cast throws if the script compiles, so this is only called on scripts meant to be
     * refused.
     */
    private fun problems(script: SceneScript): List<String> =
        (compiler.compile(script) as ScriptResult.Refused).problems.map { it.toString() }

    @Test
    fun `a good script compiles into a placed scene`() {
        val scene = (compiler.compile(good) as ScriptResult.Compiled).scene
        assertEquals("Orders", scene.title)
        // a is placed at x 0 and b at x 8.
        assertEquals(listOf(0, 8), scene.blocks.map { it.x })
        // b's glyph is database, the same as the third argument it was built with.
        assertEquals("database", scene.blocks[1].glyph)
        assertEquals("a>b", scene.links.single().id)
        assertEquals(listOf("a", "b"), scene.steps.single().shown)
        // With no focus given, the step focuses a and b, the same blocks it shows.
        assertEquals(listOf("a", "b"), scene.steps.single().focus)
    }

    @Test
    fun `a script with mistakes is refused, each named with its place`() {
        // Problems come in script order, title first. A title that is blank after trimming counts
        // as missing, and the bad link is keyed from>to.
        val bad = good.copy(title = " ", links = good.links + ScriptLink("a", "c"))
        assertEquals(
            listOf("title is missing", "link a>c: it names c, which is not a block"),
            problems(bad),
        )
        val thrown = assertThrows<SceneException> { compiler.scene(bad) }
        assertEquals(422, thrown.status)
    }

    @Test
    fun `the stage carries from step to step`() {
        val steps = listOf(
            ScriptStep("One", stage = listOf("a")),
            ScriptStep("Two", stage = listOf("b"), focus = listOf("b")),
            ScriptStep("Three", add = listOf("a"), remove = listOf("b")),
        )
        // stage replaces what is shown, while add and remove change the previous step's stage. One
        // shows a, Two shows only b, and Three adds a and drops b.
        val scene = compiler.scene(good.copy(steps = steps))
        assertEquals(listOf(listOf("a"), listOf("b"), listOf("a")), scene.steps.map { it.shown })

        // A single step that both states its stage and adds, focuses b without showing it, and so
        // never brings b on stage draws three problems.
        assertEquals(
            listOf(
                "step 1: it says its stage outright and also adds or removes: one or the other",
                "step 1: focus names b, which is not on stage",
                "block b never comes on stage; add it in a step or leave it out",
            ),
            problems(good.copy(links = emptyList(), steps = listOf(ScriptStep("x", add = listOf("a"), stage = listOf("a"), focus = listOf("b"))))),
        )
    }

    @Test
    fun `flows are checked against links, stage and limits`() {
        // The second flow breaks four limits at once: dots above 8, a 25-character carry above 24,
        // back set without a round trip, and a NaN wait outside 0 to 1. The first flow names a
        // reversed key that no link has.
        val flows = listOf(
            ScriptFlow("b>a"),
            ScriptFlow("a>b", dots = 9, carry = "a".repeat(25), wait = Double.NaN, back = "x"),
        )
        assertEquals(
            listOf(
                "step 1: flows name b>a, which is not a link (a link's key is from>to unless it has an id)",
                "step 1: flow a>b has 9 dots; 1 to 8",
                "step 1: flow a>b carries \"${"a".repeat(25)}\", 25 characters; a packet reads at a glance, at most 24: say the rest in the words",
                "step 1: flow a>b says how it comes back but is not a round trip: set both",
                "step 1: flow a>b waits NaN of a trip; 0 to 1",
            ),
            problems(good.copy(steps = listOf(good.steps[0].copy(flows = flows)))),
        )
    }

    @Test
    fun `a peek stays within its block's lines and line peeks keep their places`() {
        val inside = ScriptPeek("a", 12)
        val step = good.steps[0].copy(peek = inside, linePeeks = listOf(null, inside))
        val compiled = compiler.scene(good.copy(steps = listOf(step))).steps.single()
        assertEquals(12, compiled.peek?.endLine)
        assertNull(compiled.peek?.source)
        assertEquals(listOf(null, compiled.peek), compiled.linePeeks)

        assertEquals(
            listOf(
                "step 1: the peek shows lines 5 to 5; a has lines 10 to 20",
                "step 1: the peek is at b, which has no lines to show",
            ),
            problems(good.copy(steps = listOf(step.copy(peek = ScriptPeek("a", 5), linePeeks = listOf(ScriptPeek("b")))))),
        )
    }

    @Test
    fun `phases, pages, views and plays follow their rules`() {
        val step = good.steps[0]
        // An unknown view, an undeclared phase name, a declared phase no step uses and an unknown
        // page each give their own problem.
        assertEquals(
            listOf(
                "view \"wide\" is not one of floor, relay",
                "step 1: phase \"late\" is not one of early",
                "phase early: no step is in it; name it in a step's phase or leave it out",
                "step 1: it shows page p, which is not one of the script's pages",
            ),
            problems(
                good.copy(
                    view = "wide",
                    phases = listOf(ScriptPhase("early")),
                    steps = listOf(step.copy(phase = "late", page = "p")),
                ),
            ),
        )
        // A relay may run past the step limit up to its beats.
        val many = List(13) { step }
        // The same thirteen steps are refused on the default view.
        assertTrue(problems(good.copy(steps = many)).contains("it has 13 steps; split it, at most 12"))
        assertEquals(13, compiler.scene(good.copy(view = "relay", steps = many)).steps.size)

        // A predict play whose answer is not a block and which gives no why draws both problems.
        val guess = step.copy(play = ScriptPlay("predict", "Where does it go?", answer = "c"))
        assertEquals(
            listOf(
                "step 1: the answer c is not a block",
                "step 1: a guess needs a why: it is what a wrong guess learns from",
            ),
            problems(good.copy(steps = listOf(guess))),
        )
    }
}
