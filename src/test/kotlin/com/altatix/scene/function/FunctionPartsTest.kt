/*
 * Tests how FunctionParts cuts a function's activity diagram into parts within a budget, and how
 * FunctionNames names the parts as stages. It also tests how FunctionRelays scripts the function
 * as a relay. The hand-built nodes carry the line numbers of a nine-line load function, so the
 * cuts can be traced against its text.
 */
package com.altatix.scene.function

import com.altatix.client.response.ActivityDiagram
import com.altatix.client.response.ActivityNode
import com.altatix.scene.SceneException
import com.altatix.scene.source.CodeSymbol
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FunctionPartsTest {
    private val source = """
        fun load(id: String): User? {
            // check the id
            if (id.isBlank()) return null

            val raw = repo.find(id)
            val user = parse(raw)

            return user
        }
    """.trimIndent().lines()

    /**
     * Each node starts and ends on the same line; the argument after the line is the callee.
     */
    private fun node(id: String, kind: String, line: Int, text: String = id, callee: String? = null) =
        ActivityNode(id, kind, "", text, line, line, callee, null)

    private val diagram = ActivityDiagram(
        "load", "load", "User.kt", 1, 9, true,
        listOf(
            node("s", "start", 1),
            node("d", "decision", 3, "id.isBlank()"),
            node("r1", "return", 3, "return null"),
            node("c1", "call", 5, "repo.find(id)", "repo.find"),
            node("c2", "call", 6, "parse(raw)", "parse"),
            node("r2", "return", 8, "return user"),
            node("e", "end", 9),
        ),
        emptyList(),
    )

    @Test
    fun `a function is cut at its blank lines, with the comment above the first part`() {
        // With a budget of 6, parts follow the blank lines: 2–3, 5–6 and 8–8. The signature and
        // the closing brace are left out, and the comment that opens the first part becomes that
        // part's comment.
        val parts = FunctionParts.cut(diagram, source, 6)
        assertEquals(listOf(2 to 3, 5 to 6, 8 to 8), parts.map { it.from to it.to })
        assertEquals(listOf("check the id", null, null), parts.map { it.comment })
        // The first stage takes its title from the comment with a capital letter. Its early return
        // reads as leaving early.
        assertEquals(
            StageName("Check the id", "check", "Leaves early when it cannot go on."),
            FunctionNames.of(parts[0], opens = true),
        )
        // A part with two calls is named after the first callee, with "+1" for the other.
        assertEquals(StageName("repo.find +1", "call", "Calls repo.find, parse."), FunctionNames.of(parts[1], opens = false))
    }

    @Test
    fun `without source the control nodes cut, and parts fold down to the budget`() {
        // Without source text there are no blank lines to cut at, so the control nodes cut the
        // body into 3–4 and 5–8.
        assertEquals(listOf(3 to 4, 5 to 8), FunctionParts.cut(diagram, null, 6).map { it.from to it.to })
        val folded = FunctionParts.cut(diagram, source, 2)
        // With a budget of 2, the last two parts fold into one covering 5–8, and merged keeps both
        // of their names.
        assertEquals(listOf(2 to 3, 5 to 8), folded.map { it.from to it.to })
        assertEquals(listOf("repo.find +1", "return user"), folded[1].merged)
        assertEquals("2 parts: repo.find +1 · return user", FunctionNames.of(folded[1], opens = false).does)
        // Even a budget of 0 leaves one part.
        assertEquals(1, FunctionParts.cut(diagram, source, 0).size)
    }

    @Test
    fun `the relay refuses an unreadable function and shares boxes past its limits`() {
        val refused = assertThrows<SceneException> {
            // An unsupported diagram is refused with 422, and its notes are joined into the
            // message.
            FunctionRelays.script(diagram.copy(supported = false, notes = listOf("no parser")), null, emptyList(), emptyMap())
        }
        assertEquals(422, refused.status)
        assertEquals("load cannot be told as a relay: no parser.", refused.message)

        // Eight callers and four throws go past the relay's limits.
        val callers = List(8) { CodeSymbol("c$it", "caller$it", "C.kt", it, it) }
        val throws = List(4) { node("t$it", "throw", 7, "throw E$it()") }
        val script = FunctionRelays.script(diagram.copy(nodes = diagram.nodes + throws), source.joinToString("\n"), callers, emptyMap())
        val ids = script.blocks.map { it.id }
        // Five callers get boxes numbered from 1, and a shared box stands for the other three.
        assertEquals(listOf("caller1", "caller2", "caller3", "caller4", "caller5", "callers-more"), script.zones.single().blocks)
        assertEquals("3 more callers", script.blocks.first { it.id == "callers-more" }.label)
        // The first step still reports the full count of eight callers.
        assertEquals("called from 8 places", script.steps.first().log?.outcome)
        // Only two throws get boxes, and the rest share throw-more.
        assertEquals(listOf("throw1", "throw2", "throw-more"), ids.filter { it.startsWith("throw") })
        assertEquals("relay", script.view)
    }
}
