/*
 * Turns the links of a scene request into evidence text by checking them against a symbol and call
 * index. resolveEvidence maps each link's two blocks to candidate symbols through a cache made for
 * that request, then takes the observed or the directed route. The directed route tries a direct
 * call, then the call the other way, then a breadth-first path of up to four calls. Results that
 * found a call point at that call's line. A final pass turns parsed evidence into stale evidence
 * when the index reports its file as edited.
 */
package app.scene

import com.altatix.client.response.SymbolResponse
import com.altatix.diagram.DiagramSource
import com.altatix.scene.evidence.EvidenceBlock
import com.altatix.scene.evidence.EvidenceKind
import com.altatix.scene.evidence.EvidenceLink
import com.altatix.scene.evidence.EvidenceRequest
import com.altatix.scene.evidence.LinkEvidence
import com.altatix.scene.source.CodeCall

/**
 * Checks scene links against the local source index.
 *
 * PARSED means the index has a direct call in the link's direction.
 * INFERRED means a name-only match, a call the other way, a path through other functions or no call at all.
 */
class EvidenceLinker(private val index: SymbolSearch) {

    companion object {
        /** Qualifies the symbol's name with its owner when it has one. */
        private fun displayName(symbol: SymbolResponse): String =
            if (symbol.owner.isBlank()) symbol.name else "${symbol.owner}.${symbol.name}"
    }

    /**
     * A symbol that may stand for a block. When exactMatch is true, every call the symbol makes
     * counts. Otherwise only calls on a line inside range, the block's own lines, count, so a
     * large function that only overlaps the block adds just the calls within it.
     */
    private class CallCandidate(
        val symbol: SymbolResponse,
        val exactMatch: Boolean,
        val range: IntRange,
    )

    /**
     * A new cache is made for each request, so lookups are shared by all links of one request and
     * nothing is kept beyond it.
     */
    private inner class SourceIndexCache {
        private val symbolsByFile = HashMap<String, List<SymbolResponse>>()
        /**
         * Keyed by symbol id, not by file.
         */
        private val callsByFile = HashMap<String, List<CodeCall>>()
        private val labelsById = HashMap<String, String>()

        /**
         * Keeps only the file's callable symbols. An empty list is stored too and is not fetched
         * again, because the elvis only falls back when the key is missing.
         */
        private suspend fun loadSymbolsForFile(file: String): List<SymbolResponse> =
            symbolsByFile[file] ?: index.searchSymbols(file).filter(SymbolResponse::callable).also {
                symbolsByFile[file] = it
            }

        suspend fun findSymbolsFor(block: EvidenceBlock): List<CallCandidate> {
            // A block with no source has no candidates, so a directed link on it resolves to null.
            val source = block.source ?: return emptyList()
            val symbols = loadSymbolsForFile(source.file)
            // An end line before the start collapses the range to the start line, so 12..9 becomes
            // 12..12.
            val sourceRange = source.startLine..maxOf(source.startLine, source.endLine)
            // A symbol id that names a callable symbol in the file wins outright as an exact
            // match. An id not found there falls through to the line overlap below.
            source.symbolId?.let { id -> symbols.firstOrNull { it.id == id }?.let { return listOf(CallCandidate(it, true, sourceRange)) } }
            return symbols
                .filter { it.startLine <= sourceRange.last && it.endLine >= sourceRange.first }
                .map { CallCandidate(it, sourceRange.first <= it.startLine && it.startLine <= sourceRange.last, sourceRange) }
        }

        suspend fun loadCalls(symbolId: String): List<CodeCall> =
            callsByFile[symbolId] ?: index.findCalls(symbolId).also { callsByFile[symbolId] = it }

        /**
         * Tries the file's callable symbol with its owner-qualified name, then the index's own
         * label, then the bare id. Whichever is chosen is cached.
         */
        suspend fun labelFor(id: String): String = labelsById[id] ?: run {
            val label = index.lookupSymbol(id)?.let { symbol ->
                loadSymbolsForFile(symbol.file).firstOrNull { it.id == id }?.let { displayName(it) } ?: symbol.label
            } ?: id
            labelsById[id] = label
            label
        }
    }

    /** Links whose blocks are missing, or that have nothing to back them, are left out. */
    suspend fun resolveEvidence(request: EvidenceRequest): List<LinkEvidence> {
        // When block ids repeat, the last block with that id is kept.
        val blocks = request.blocks.associateBy { it.id }
        val cache = SourceIndexCache()
        return request.links.mapNotNull { link ->
            val source = blocks[link.from] ?: return@mapNotNull null
            val target = blocks[link.to] ?: return@mapNotNull null
            val from = cache.findSymbolsFor(source)
            val to = cache.findSymbolsFor(target)
            // An observed claim gets evidence even when either side has no candidates. Other
            // claims need symbols on both sides and otherwise give nothing.
            if (link.claim == "observed") resolveObservedLink(link, source, from, target, to, cache)
            else if (from.isNotEmpty() && to.isNotEmpty()) resolveDirectedLink(link, source, from, target, to, cache)
            else null
        }.markSourceStale()
    }

    private suspend fun resolveObservedLink(
        link: EvidenceLink,
        source: EvidenceBlock,
        from: List<CallCandidate>,
        target: EvidenceBlock,
        to: List<CallCandidate>,
        cache: SourceIndexCache,
    ): LinkEvidence {
        val fromById = from.associate { it.symbol.id to it.symbol }
        val toById = to.associate { it.symbol.id to it.symbol }
        // A nonblank link label x becomes the suffix " (x)", and a blank one adds nothing.
        val route = link.label.trim().takeIf(String::isNotEmpty)?.let { " ($it)" }.orEmpty()
        val prefix = "The recording saw ${source.label.trim().ifEmpty { source.id }} call ${target.label.trim().ifEmpty { target.id }}$route."
        val call = collectCandidates(from, toById.keys, cache).minWithOrNull(compareBy<CodeCall> { it.confidence == "unique-name" }.thenBy(CodeCall::line))
            ?: return LinkEvidence(
                link.id,
                EvidenceKind.OBSERVED,
                "$prefix The index has no such call in the code: it is made in a way reading the code cannot follow " +
                    "(a callback, a framework, a type chosen at run time).",
                claim = "observed",
            )
        val called = fromById.getValue(call.from)
        // getValue cannot miss here, because collectCandidates kept only calls into toById's keys.
        val landed = toById.getValue(call.to)
        return LinkEvidence(
            link.id,
            EvidenceKind.OBSERVED,
            "$prefix The code makes that call at ${source(called, call, landed).formatLocation()}.",
            source = source(called, call, landed),
            claim = "observed",
        )
    }

    private suspend fun resolveDirectedLink(
        link: EvidenceLink,
        source: EvidenceBlock,
        from: List<CallCandidate>,
        target: EvidenceBlock,
        to: List<CallCandidate>,
        cache: SourceIndexCache,
    ): LinkEvidence? {
        val fromById = from.associate { it.symbol.id to it.symbol }
        val toById = to.associate { it.symbol.id to it.symbol }
        // Prefer calls resolved beyond a bare name match, then the earliest line.
        val calls = collectCandidates(from, toById.keys, cache)
        val direct = calls
            .minWithOrNull(compareBy<CodeCall> { it.confidence == "unique-name" }.thenBy(CodeCall::line))
        if (direct != null) {
            val called = fromById.getValue(direct.from)
            val landed = toById.getValue(direct.to)
            val location = source(called, direct, landed)
            return if (direct.confidence == "unique-name") LinkEvidence(
                link.id,
                EvidenceKind.INFERRED,
                "${displayName(called)} calls ${direct.name} at ${location.formatLocation()}. " +
                    "The index matched it to ${displayName(landed)} by name alone, so the target is not certain.",
                location,
            ) else LinkEvidence(
                link.id,
                EvidenceKind.PARSED,
                buildString {
                    append("${displayName(called)} calls ${displayName(landed)} at ${location.formatLocation()}.")
                    // Counts resolved calls other than the chosen one and leaves out name-only
                    // calls. Three resolved calls give 2, printed as "2 more calls".
                    val other = calls.count { it.confidence != "unique-name" } - 1
                    if (other > 0) append(" ${other.pluralize("more call")} between these two.")
                },
                location,
            )
        }
        // Blocks that share a symbol get no evidence.
        if (fromById.keys.any(toById::containsKey)) return null
        val origin = "The index has no call from ${source.label.trim().ifEmpty { source.id }} to ${target.label.trim().ifEmpty { target.id }}"
        // Reached only when there is no direct call and the blocks share no symbol. This search
        // takes the earliest line without ranking by confidence, so a name-only call the other way
        // can be reported.
        val reverse = collectCandidates(to, fromById.keys, cache)
            .minByOrNull(CodeCall::line)
        if (reverse != null) {
            val called = toById.getValue(reverse.from)
            val landed = fromById.getValue(reverse.to)
            val location = source(called, reverse, landed)
            return LinkEvidence(
                link.id,
                EvidenceKind.INFERRED,
                "$origin. It has the call the other way: ${displayName(called)} calls " +
                    "${displayName(landed)} at ${location.formatLocation()}.",
                location,
            )
        }
        // A missing path comes with whether the search hit its cap, and that flag picks between
        // the two messages below.
        val (path, truncated) = searchCallPaths(from, toById.keys, cache)
        if (path == null) {
            val coverage = if (truncated) "The search for a path through other functions stopped after 2000 of them."
            else "No path of up to 4 calls leads there either."
            return LinkEvidence(link.id, EvidenceKind.INFERRED, "$origin. $coverage It may go through a framework, a callback or code the index could not resolve.")
        }
        // Each call but the last lands on a function in between. For A→B, B→C, C→T the relay reads
        // "B, then C".
        val relay = path.dropLast(1).map { cache.labelFor(it.to) }
        // The location is the first hop inside the starting symbol. With no landed symbol, its
        // label ends with the call's name.
        val location = source(fromById.getValue(path.first().from), path.first(), null)
        return LinkEvidence(
            link.id,
            EvidenceKind.INFERRED,
            "$origin directly. It gets there through ${relay.joinToString(", then ")}.",
            location,
        )
    }

    /**
     * Uses the same line-range rule as CallCandidate, and the call must also land on one of
     * targetIds.
     */
    private suspend fun collectCandidates(candidates: List<CallCandidate>, targetIds: Set<String>, cache: SourceIndexCache): List<CodeCall> =
        candidates.flatMap { candidate ->
            cache.loadCalls(candidate.symbol.id).filter { call ->
                call.to in targetIds && (candidate.exactMatch || call.line in candidate.range)
            }
        }

    /** Breadth-first search for a call path to any target; also tells whether the search was cut short. */
    private suspend fun searchCallPaths(
        start: List<CallCandidate>,
        targetIds: Set<String>,
        cache: SourceIndexCache,
    ): Pair<List<CodeCall>?, Boolean> {
        // Start symbols count as seen, so no path loops back to them, and they count toward the
        // cap of 2000.
        val seen = start.map { it.symbol.id }.toHashSet()
        var truncated = false
        // The first hop keeps one path per distinct callee. It cannot reach a target, because this
        // search runs only after collectCandidates found no such call with the same filter.
        var frontier = start.flatMap { candidate ->
            cache.loadCalls(candidate.symbol.id).filter { call ->
                candidate.exactMatch || call.line in candidate.range
            }
        }.filter { seen.add(it.to) }.map { listOf(it) }

        // The first calls plus three more hops: paths of up to 4 calls.
        repeat(3) {
            val next = mutableListOf<List<CodeCall>>()
            for (path in frontier) {
                // Past the first hop, every call of a function in between counts, with no
                // line-range filter.
                for (call in cache.loadCalls(path.last().to)) {
                    // A hit on a target returns at once with false, even if an earlier step hit
                    // the cap.
                    if (call.to in targetIds) return path + call to false
                    if (call.to in seen) continue
                    // Past the cap no new symbols are added, but the loop keeps scanning the
                    // current paths, so a target can still be found.
                    if (seen.size >= 2000) {
                        truncated = true
                        continue
                    }
                    if (seen.add(call.to)) next += path + call
                }
            }
            // The frontier from the third round is not expanded, since its paths already hold 4
            // calls.
            frontier = next
        }
        return null to truncated
    }

    /** Points at the call's line inside the calling symbol. */
    private fun source(from: SymbolResponse, call: CodeCall, to: SymbolResponse?): DiagramSource =
        DiagramSource(file = from.file, startLine = call.line, endLine = call.line, symbolId = from.id, label = "${displayName(from)} → ${to?.let { displayName(it) } ?: call.name}")

    private fun DiagramSource.formatLocation(): String = "${file.substringAfterLast('/')}:${startLine}"
    /**
     * Only exactly 1 takes the singular, so 0 and 2 both give the plural.
     */
    private fun Int.pluralize(word: String): String = "$this " + if (this == 1) word else "${word}s"

    /** Marks parsed evidence as stale when the index reports its file as edited since it was read. */
    private suspend fun List<LinkEvidence>.markSourceStale(): List<LinkEvidence> {
        // Only PARSED evidence is checked. Observed and inferred evidence stay as they are, even
        // when they carry a source.
        val parsedFiles = asSequence()
            .filter { it.kind == EvidenceKind.PARSED }
            .mapNotNull { it.source?.file }
            .toSet()
        // With no parsed files, the index is not asked at all.
        if (parsedFiles.isEmpty()) return this
        val edited = index.changed(parsedFiles.toList())
        return map { evidence ->
            val parsedSource = evidence.source
            // The stale text replaces the parsed explanation and names the file's base name and
            // the call's line.
            if (evidence.kind == EvidenceKind.PARSED && parsedSource != null && parsedSource.file in edited) evidence.copy(
                kind = EvidenceKind.STALE,
                why = "${parsedSource.file.substringAfterLast('/')} was edited after the index read it, so the call " +
                    "at line ${parsedSource.startLine} is not confirmed yet. It is checked again when indexing finishes.",
            ) else evidence
        }
    }
}
