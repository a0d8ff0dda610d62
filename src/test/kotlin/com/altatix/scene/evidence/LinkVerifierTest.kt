/*
 * Tests LinkVerifier over an in-memory CallGraph of five one-function files. For each diagram link
 * it checks the evidence kind, the reason text and the source it gives. verify makes blocks whose
 * sources point at the same files and lines as the symbols, so the verifier can match each block
 * to its declaration. A direct resolved call is parsed, and any other way of explaining the link
 * is inferred. A call flagged NAME_ONLY is only inferred, a claimed observation stays observed,
 * and a call in a drifted file is stale.
 */
package com.altatix.scene.evidence

import com.altatix.client.response.SymbolResponse
import com.altatix.diagram.DiagramSource
import com.altatix.scene.source.CallGraph
import com.altatix.scene.source.CodeCall
import com.altatix.scene.source.CodeSymbol
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LinkVerifierTest {
    private fun fn(id: String, file: String, start: Int, end: Int) =
        SymbolResponse(id, id, "", "function", file, start, end, callable = true)

    private val symbols = listOf(
        fn("api", "src/Api.kt", 1, 10),
        fn("store", "src/Store.kt", 1, 10),
        fn("mid", "src/Mid.kt", 1, 10),
        fn("log", "src/Log.kt", 1, 10),
        fn("cache", "src/Cache.kt", 1, 10),
    )

    /** A call index over the symbols above, with the calls given and the files that changed. */
    private class Graph(
        val symbols: List<SymbolResponse>,
        val edges: List<CodeCall>,
        val drifted: Set<String> = emptySet(),
    ) : CallGraph {
        // Graph answers each query by filtering the given lists. changed reports only the files
        // named in drifted.
        override suspend fun declarations(file: String) = symbols.filter { it.file == file }
        override suspend fun symbol(id: String) =
            symbols.firstOrNull { it.id == id }?.let { CodeSymbol(it.id, it.name, it.file, it.startLine, it.endLine) }
        override suspend fun calls(symbolId: String) = edges.filter { it.from == symbolId }
        override suspend fun changed(files: Collection<String>) = files.filter { it in drifted }.toSet()
    }

    private fun block(id: String) =
        EvidenceBlock(id, id.replaceFirstChar { it.uppercase() }, DiagramSource("src/${id.replaceFirstChar { it.uppercase() }}.kt", 1, 10))

    private fun verify(edges: List<CodeCall>, vararg links: EvidenceLink, drifted: Set<String> = emptySet()) = runBlocking {
        val blocks = listOf("api", "store", "mid", "log", "cache").map(::block)
        LinkVerifier(Graph(symbols, edges, drifted)).verify(EvidenceRequest(blocks, links.toList()))
    }

    /**
     * The callee's name is its id, and the confidence defaults to "resolved", a call the index is
     * sure of.
     */
    private fun call(from: String, to: String, line: Int, confidence: String = "resolved") = CodeCall(from, to, to, line, confidence)

    @Test
    fun `a direct call is parsed and a link with no call is inferred`() {
        val result = verify(
            listOf(call("api", "store", 4)),
            EvidenceLink("l1", "api", "store"),
            EvidenceLink("l2", "api", "log"),
        )
        assertEquals(listOf(EvidenceKind.PARSED, EvidenceKind.INFERRED), result.map { it.kind })
        assertEquals("api calls store at Api.kt:4.", result[0].why)
        // The source narrows from the block's range to the call's line, with the caller's id and
        // an arrow label.
        assertEquals(DiagramSource("src/Api.kt", 4, 4, "api", "api → store"), result[0].source)
        // The path search stops after 4 calls, as the reason text says.
        assertEquals(
            "The index has no call from Api to Log. No path of up to 4 calls leads there either. " +
                "It may go through a framework, a callback or code the index could not resolve.",
            result[1].why,
        )
    }

    @Test
    fun `name-only, reverse and chained calls are inferred, and edited files turn stale`() {
        val edges = listOf(
            call("api", "store", 4, LinkVerifier.NAME_ONLY),
            call("log", "api", 7),
            call("api", "mid", 5),
            call("mid", "cache", 3),
        )
        val result = verify(
            edges,
            EvidenceLink("name", "api", "store"),
            EvidenceLink("back", "api", "log"),
            EvidenceLink("chain", "api", "cache"),
            EvidenceLink("seen", "store", "log", claim = "observed", label = "flush"),
            EvidenceLink("edited", "log", "api"),
            drifted = setOf("src/Log.kt"),
        )
        // The order follows the links: name-only, reverse, chained, claimed observed, then the
        // call in the edited file.
        assertEquals(
            listOf(EvidenceKind.INFERRED, EvidenceKind.INFERRED, EvidenceKind.INFERRED, EvidenceKind.OBSERVED, EvidenceKind.STALE),
            result.map { it.kind },
        )
        assertEquals(
            "api calls store at Api.kt:4. The index matched it to store by name alone, so the target is not certain.",
            result[0].why,
        )
        assertEquals(
            "The index has no call from Api to Log. It has the call the other way: log calls api at Log.kt:7.",
            result[1].why,
        )
        // api reaches cache in two calls through mid, within the four-call search, so the reason
        // names the way through.
        assertEquals("The index has no call from Api to Cache directly. It gets there through mid.", result[2].why)
        assertEquals("observed", result[3].claim)
        // The observed claim is kept, but with no index call behind it the link has no source
        // line.
        assertEquals(null, result[3].source)
        assertEquals(
            "Log.kt was edited after the index read it, so the call at line 7 is not confirmed yet. " +
                "It is checked again when indexing finishes.",
            result[4].why,
        )
    }
}
