package com.altatix.scene.evidence

import com.altatix.client.response.SymbolResponse
import com.altatix.diagram.DiagramSource
import com.altatix.scene.source.CallGraph
import com.altatix.scene.source.CodeCall
import kotlin.math.max

/**
 * Checks each diagram link against the call index and says what kind of
 * evidence backs it.
 *
 * A link from block A to block B is read as the claim that some code inside A
 * calls something inside B. The answer is labelled by how it was found:
 * - "parsed": the call was read out of the code.
 * - "observed": the recording saw the call; the code's call site is shown
 *   when the index has one.
 * - "inferred": the call was matched by name alone, only a call the other way
 *   exists, a chain of calls reaches B, or no path was found.
 * - "stale": a parsed call site comes from a file the index has seen change
 *   since it read it.
 */
class LinkVerifier(
    private val graph: CallGraph,
) {
    /**
     * One callable a block is made of. A whole part counts every call the
     * callable makes; a partial one counts only the calls on the block's lines.
     */
    private class Part(val symbol: SymbolResponse, val whole: Boolean, val lines: IntRange)

    /** Reads cached per run, since links often share endpoints and files. */
    private inner class Reads {
        private val declared = HashMap<String, List<SymbolResponse>>()
        private val called = HashMap<String, List<CodeCall>>()
        private val names = HashMap<String, String>()

        suspend fun callables(file: String): List<SymbolResponse> =
            declared.getOrPut(file) {
                // Non-callable declarations never become parts.
                graph.declarations(file).filter { it.callable }
            }

        suspend fun parts(block: EvidenceBlock): List<Part> {
            val source = block.source ?: return emptyList()
            val callables = callables(source.file)
            // A reversed or collapsed range becomes one line instead of an empty one: start 10,
            // end 8 gives 10..10. An empty range would match no call and no callable.
            val lines = source.startLine..max(source.startLine, source.endLine)
            // The part is whole only when the captured id is one of the file's callables. An id
            // that is not falls through to the line-overlap rule below.
            source.symbolId?.let { sid ->
                callables.firstOrNull { it.id == sid }?.let { symbol ->
                    return listOf(Part(symbol, whole = true, lines = lines))
                }
            }
            // A partial extract with no captured symbol: every callable that
            // overlaps its lines is a part, whole only when its header falls
            // inside the extract.
            return callables
                .filter { it.startLine <= lines.last && it.endLine >= lines.first }
                .map { symbol ->
                    Part(symbol, whole = lines.first <= symbol.startLine && symbol.startLine <= lines.last, lines = lines)
                }
        }

        suspend fun calls(symbolId: String): List<CodeCall> =
            called.getOrPut(symbolId) { graph.calls(symbolId) }

        /** Names a symbol once, falling back to its id when the index does not know it. */
        suspend fun name(symbolId: String): String =
            names.getOrPut(symbolId) {
                val symbol = graph.symbol(symbolId)
                if (symbol == null) {
                    // When the index does not know the symbol, its raw id is the name.
                    symbolId
                } else {
                    // The owner-qualified name is used when the symbol is one of its file's
                    // callables; otherwise the index label is used.
                    callables(symbol.file)
                        .firstOrNull { it.id == symbolId }
                        ?.let(::name)
                        ?: symbol.label
                }
            }
    }

    suspend fun verify(request: EvidenceRequest): List<LinkEvidence> {
        // The caches live only for this call, so reads are never shared between requests.
        val reads = Reads()
        val blocksById = request.blocks.associateBy { it.id }
        val results =
            buildList {
                for (link in request.links) {
                    // Links naming a block that is not in the request are skipped.
                    val from = blocksById[link.from] ?: continue
                    val to = blocksById[link.to] ?: continue
                    val sources = reads.parts(from)
                    val targets = reads.parts(to)
                    val result =
                        when {
                            // An observed link is reported even when a block has no parts. With no
                            // parts the result simply carries no call site.
                            link.claim == LinkEvidence.OBSERVED -> observed(link, from, sources, to, targets, reads)
                            // Any other link with no parts on either end yields no result at all.
                            sources.isEmpty() || targets.isEmpty() -> null
                            else -> check(link, from, sources, to, targets, reads)
                        }
                    if (result != null) add(result)
                }
            }
        // Call sites read from files that changed since the index read them
        // are marked stale rather than reported as confirmed.
        val stale = results.filter { it.kind == EvidenceKind.PARSED }.mapNotNull { it.source?.file }.distinct()
        // Skips asking the index when there are no parsed call sites.
        val drifted = if (stale.isEmpty()) emptySet() else graph.changed(stale)
        return results.map { result ->
            val source = result.source
            // Only parsed results turn stale. Inferred and observed results from changed files
            // keep their kind.
            if (result.kind == EvidenceKind.PARSED && source != null && source.file in drifted) {
                result.copy(
                    kind = EvidenceKind.STALE,
                    why =
                        "${fileName(source.file)} was edited after the index read it, so the call at line " +
                            "${source.startLine} is not confirmed yet. It is checked again when indexing finishes.",
                )
            } else {
                result
            }
        }
    }

    private suspend fun check(
        link: EvidenceLink,
        from: EvidenceBlock,
        sources: List<Part>,
        to: EvidenceBlock,
        targets: List<Part>,
        reads: Reads,
    ): LinkEvidence? {
        // Keyed by id. On a duplicate id the later symbol wins.
        val sourceBy = sources.associate { it.symbol.id to it.symbol }
        val targetBy = targets.associate { it.symbol.id to it.symbol }

        // Prefer calls resolved by more than their name, then the earliest line.
        val candidates = direct(sources, targetBy.keys, reads)
        // false sorts before true, so a call resolved by more than its name wins over any
        // name-only one, whatever its line.
        val hit =
            candidates.minWithOrNull(
                compareBy({ it.confidence == NAME_ONLY }, { it.line }),
            )
        if (hit != null) {
            val caller = sourceBy.getValue(hit.from)
            // hit.to is always a target id, because direct keeps only calls into targetBy's keys.
            val callee = targetBy.getValue(hit.to)
            val source = site(caller, hit, callee)
            return if (hit.confidence == NAME_ONLY) {
                LinkEvidence(
                    link = link.id,
                    kind = EvidenceKind.INFERRED,
                    why =
                        "${name(caller)} calls ${hit.name} at ${where(source)}. " +
                            "The index matched it to ${name(callee)} by name alone, so the target is not certain.",
                    source = source,
                )
            } else {
                val others =
                    candidates.count { it.confidence != NAME_ONLY } - 1
                val tail = if (others > 0) " ${count(others, "more call")} between these two." else ""
                LinkEvidence(
                    link = link.id,
                    kind = EvidenceKind.PARSED,
                    why = "${name(caller)} calls ${name(callee)} at ${where(source)}.$tail",
                    source = source,
                )
            }
        }

        // The two blocks share a symbol, so the calls say nothing about the link.
        if (sourceBy.keys.any { it in targetBy }) return null

        // No call runs from A to B; look for one the other way.
        val others = direct(targets, sourceBy.keys, reads)
        val reverse = others.minByOrNull { it.line }
        if (reverse != null) {
            // Reversed roles: the caller here belongs to the target block and the callee to the
            // source block.
            val caller = targetBy.getValue(reverse.from)
            val callee = sourceBy.getValue(reverse.to)
            val source = site(caller, reverse, callee)
            return LinkEvidence(
                link = link.id,
                kind = EvidenceKind.INFERRED,
                why =
                    "The index has no call from ${label(from)} to ${label(to)}. " +
                        "It has the call the other way: ${name(caller)} calls ${name(callee)} at ${where(source)}.",
                source = source,
            )
        }

        // Look for an indirect path a few calls deep.
        val (chain, limited) = path(sources, targetBy.keys, reads)
        return if (chain != null) {
            val first = chain.first()
            // Only the functions in between are named. A→X, X→Y, Y→B gives "X, then Y".
            val through = chain.dropLast(1).map { reads.name(it.to) }
            // No callee symbol is passed, so the site label falls back to the first call's name.
            val source = site(sourceBy.getValue(first.from), first, null)
            LinkEvidence(
                link = link.id,
                kind = EvidenceKind.INFERRED,
                why =
                    "The index has no call from ${label(from)} to ${label(to)} directly. " +
                        "It gets there through ${through.joinToString(", then ")}.",
                source = source,
            )
        } else {
            val sought =
                if (limited) {
                    "The search for a path through other functions stopped after $VISITS of them."
                } else {
                    "No path of up to $HOPS calls leads there either."
                }
            LinkEvidence(
                link = link.id,
                kind = EvidenceKind.INFERRED,
                why =
                    "The index has no call from ${label(from)} to ${label(to)}. " +
                        "$sought It may go through a framework, a callback or code the index could not resolve.",
            )
        }
    }

    /**
     * A link the recording saw. The call site is shown when the index has a
     * call from the source block into the target; otherwise the link is still
     * reported as observed, with a note that the code does not show the call.
     */
    private suspend fun observed(
        link: EvidenceLink,
        from: EvidenceBlock,
        sources: List<Part>,
        to: EvidenceBlock,
        targets: List<Part>,
        reads: Reads,
    ): LinkEvidence {
        val sourceBy = sources.associate { it.symbol.id to it.symbol }
        val targetBy = targets.associate { it.symbol.id to it.symbol }
        val statement = link.label.trim()
        // A blank link label adds no parenthetical.
        val detail = if (statement.isEmpty()) "" else " ($statement)"
        val claim = "The recording saw ${label(from)} call ${label(to)}$detail."

        val hit =
            direct(sources, targetBy.keys, reads)
                .minWithOrNull(compareBy({ it.confidence == NAME_ONLY }, { it.line }))
                ?: return LinkEvidence(
                    link = link.id,
                    kind = EvidenceKind.OBSERVED,
                    why =
                        "$claim The index has no such call in the code: it is made in a " +
                            "way reading the code cannot follow (a callback, a framework, a type chosen at run time).",
                    claim = LinkEvidence.OBSERVED,
                )

        val caller = sourceBy.getValue(hit.from)
        val callee = targetBy.getValue(hit.to)
        val source = site(caller, hit, callee)
        return LinkEvidence(
            link = link.id,
            kind = EvidenceKind.OBSERVED,
            why = "$claim The code makes that call at ${where(source)}.",
            source = source,
            claim = LinkEvidence.OBSERVED,
        )
    }

    /**
     * Calls from the source parts into the target symbols. A partial part
     * counts only the calls on its own lines.
     */
    private suspend fun direct(
        sources: List<Part>,
        targets: Set<String>,
        reads: Reads,
    ): List<CodeCall> =
        sources.flatMap { part ->
            reads.calls(part.symbol.id).filter { call ->
                call.to in targets && (part.whole || call.line in part.lines)
            }
        }

    /**
     * Breadth-first search for a chain of calls from the source parts into the
     * targets. Returns the chain, or null, and whether the visit ceiling cut
     * the search short.
     */
    private suspend fun path(
        sources: List<Part>,
        targets: Set<String>,
        reads: Reads,
    ): Pair<List<CodeCall>?, Boolean> {
        val visited = sources.map { it.symbol.id }.toHashSet()
        var limited = false
        val sourced =
            buildList {
                for (part in sources) {
                    addAll(
                        reads.calls(part.symbol.id).filter { part.whole || it.line in part.lines },
                    )
                }
            }

        // Source symbols are already in visited, so first calls back into a source block are
        // dropped. Repeated first targets keep only their first call. The first level never checks
        // the ceiling.
        var frontier = sourced.filter { visited.add(it.to) }.map { listOf(it) }
        // One first call plus HOPS - 1 expansions: with HOPS = 4 a chain holds at most four calls,
        // so up to three functions sit between A and B.
        repeat(HOPS - 1) {
            val next = mutableListOf<List<CodeCall>>()
            for (path in frontier) {
                for (call in reads.calls(path.last().to)) {
                    // Levels are searched in order, so the first hit is a shortest chain. It
                    // reports unlimited even if the ceiling was reached earlier.
                    if (call.to in targets) return path + call to false
                    // Stop adding functions once the visit ceiling is reached.
                    if (call.to !in visited) {
                        // The ceiling counts source symbols too. Once reached, the search keeps
                        // expanding paths already queued but adds no new functions.
                        if (visited.size >= VISITS) {
                            limited = true
                            continue
                        }
                        if (visited.add(call.to)) next += path + call
                    }
                }
            }
            frontier = next
        }
        return null to limited
    }

    private fun site(
        caller: SymbolResponse,
        call: CodeCall,
        callee: SymbolResponse?,
    ) = DiagramSource(
        file = caller.file,
        startLine = call.line,
        endLine = call.line,
        symbolId = caller.id,
        label = "${name(caller)} → ${callee?.let(::name) ?: call.name}",
    )

    private fun where(source: DiagramSource) = "${fileName(source.file)}:${source.startLine}"

    /**
     * A path with no '/' is returned whole.
     */
    private fun fileName(path: String) = path.substringAfterLast('/')

    /**
     * A blank label falls back to the block id.
     */
    private fun label(block: EvidenceBlock) = block.label.trim().ifEmpty { block.id }

    /**
     * Plural by appending "s": "1 more call", "3 more calls".
     */
    private fun count(n: Int, one: String) = "$n ${if (n == 1) one else "${one}s"}"

    companion object {
        /** How far the indirect search looks: four calls between A and B. */
        const val HOPS = 4

        /** A ceiling on the functions the indirect search visits. */
        const val VISITS = 2000

        /**
         * The confidence value the index gives a call matched by name alone.
         */
        const val NAME_ONLY = "unique-name"

        /**
         * A blank owner gives the bare name. Owner "Repo" and name "save" give "Repo.save".
         */
        private fun name(symbol: SymbolResponse): String =
            if (symbol.owner.isBlank()) symbol.name else "${symbol.owner}.${symbol.name}"
    }
}
