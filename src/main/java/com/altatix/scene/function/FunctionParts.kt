package com.altatix.scene.function

import com.altatix.client.response.ActivityDiagram
import com.altatix.client.response.ActivityNode

/**
 * Cuts a function into its parts. A cut sits wherever a blank line is
 * followed by code at the function's own indent; without such lines the
 * control nodes decide.
 */
object FunctionParts {

    // node kinds that open a branch of their own
    private val CONTROL = setOf("decision", "loop", "try")

    // structural nodes that carry no code of their own
    private val FRAME = setOf("start", "end", "merge")

    // a comment marker at the start of a line, in the common styles
    private val COMMENT = Regex("""^\s*(//+|#+|/\*+|\*+|--)\s?""")

    fun cut(
        diagram: ActivityDiagram,
        lines: List<String>?,
        most: Int
    ): List<FunctionPart> {
        val body = diagram.nodes
            .filter { it.kind !in FRAME }
            .sortedWith(compareBy({ it.line }, { it.endLine }))
        if (body.isEmpty()) return emptyList()

        val first = leadingComment(lines, body.first().line, diagram.startLine)
        val last = body.maxOf { it.endLine }
        val text = { n: Int -> lines?.getOrNull(n - 1) ?: "" }
        // With no source lines every text is empty, so the base indent falls back to zero.
        val base = (first..last).map(text).filter { it.isNotBlank() }.minOfOrNull(::indent) ?: 0
        // a line counts as top level only when it sits at the function's own indent
        val topLevel = { n: Int -> lines == null || (text(n).isNotBlank() && indent(text(n)) == base) }

        // a blank line followed by a line at the function's indent is a cut;
        // when the source has no blanks to go on, the branches do
        var starts = if (lines == null) emptyList()
        else (first + 1..last).filter { text(it - 1).isBlank() && topLevel(it) }
        if (starts.isEmpty()) {
            starts = branches(body, topLevel)
        }
        // the first part starts at its leading comment, so the comment is carried with it
        val bounds = (listOf(first) + starts).distinct().sorted()
        val parts = bounds.mapIndexedNotNull { i, from ->
            val until = bounds.getOrNull(i + 1)?.minus(1) ?: last
            val inside = body.filter { it.line in from..until }
            // Ranges with no node starting in them, such as a cut inside a multi-line node, are
            // dropped.
            if (inside.isEmpty()) return@mapIndexedNotNull null
            // trim the trailing blanks so the range is the code it covers
            val to = ((until downTo from).firstOrNull { lines == null || text(it).isNotBlank() } ?: until)
                .coerceAtLeast(inside.maxOf { it.line })
            FunctionPart(from, to, inside, comment(text(from)))
        }
        return fold(parts, most)
    }

    /**
     * Steps the top up over the comment lines directly above it, but never
     * onto or above the line the function opens on.
     */
    private fun leadingComment(lines: List<String>?, first: Int, opens: Int): Int {
        if (lines == null) return first
        var from = first
        // The line above must stay strictly below the opening line, so a comment on or above the
        // signature is never pulled in.
        while (from - 1 > opens && (lines.getOrNull(from - 2) ?: "").contains(COMMENT)) from--
        return from
    }

    /**
     * The cuts where there are no blank lines to go on: each top-level
     * control node opens a part, and the next top-level node after it opens
     * another.
     */
    private fun branches(body: List<ActivityNode>, topLevel: (Int) -> Boolean): List<Int> {
        val starts = mutableListOf<Int>()
        var control: Int? = null
        for (node in body) {
            if (!topLevel(node.line)) continue
            when {
                node.kind in CONTROL -> {
                    starts += node.line
                    control = node.line
                }
                // A node sharing the control's line is skipped, so the next part opens only on a
                // later line.
                control != null && node.line > control -> {
                    starts += node.line
                    control = null
                }
            }
        }
        return starts
    }

    /**
     * Merge the adjacent pair holding the fewest calls, until at most [most]
     * remain. Ties take the pair holding fewer nodes.
     */
    private fun fold(parts: List<FunctionPart>, most: Int): List<FunctionPart> {
        val left = parts.toMutableList()
        // Coercing to one means a zero or negative limit still leaves a single part rather than
        // folding forever.
        while (left.size > most.coerceAtLeast(1)) {
            val at = (0 until left.size - 1).minWith(
                compareBy(
                    { left[it].calls.size + left[it + 1].calls.size },
                    { left[it].nodes.size + left[it + 1].nodes.size }
                )
            )
            val a = left[at]
            val b = left.removeAt(at + 1)
            // a part not merged before contributes its own name
            val aNames = a.merged.ifEmpty { listOf(FunctionNames.of(a, at == 0).name) }
            val bNames = b.merged.ifEmpty { listOf(FunctionNames.of(b, false).name) }
            // Names accumulate left to right, so repeated merges keep every original part's name.
            left[at] = FunctionPart(a.from, b.to, a.nodes + b.nodes, a.comment, aNames + bNames)
        }
        return left
    }

    /**
     * For "  // load config" this gives "load config"; no marker or no text gives null.
     */
    fun comment(line: String): String? = COMMENT.find(line)
        ?.let { line.substring(it.range.last + 1).trim().removeSuffix("*/").trim() }
        ?.takeIf { it.isNotEmpty() }

    private fun indent(line: String): Int = line.indexOfFirst { !it.isWhitespace() }.coerceAtLeast(0)
}
