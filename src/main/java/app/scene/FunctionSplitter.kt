package app.scene

import com.altatix.client.response.ActivityDiagram
import com.altatix.client.response.ActivityNode
import com.altatix.scene.function.FunctionPart

// Cuts one function (one diagram) into parts at its shape and at the code's
// blank lines, then keeps the part count within the budget.
object FunctionSplitter {

    // Kinds that open a block; used as split points when no blank lines split the code.
    private val blockKinds = setOf("decision", "loop", "try")

    // Bookend nodes, left out of the parts.
    private val markerKinds = setOf("start", "end", "merge")

    // A comment line opens with its characters: `//`, `#`, `/*`, `*`, `--`.
    private val commentPrefix = Regex("^\\s*(//+|#+|/\\*+|\\*+|--)\\s?")

    // Cut one function into function parts. [lines] is the source, indexed by
    // 1-based line number; it's how blank lines split the code.
    fun split(
        diagram: ActivityDiagram,
        lines: List<String>?,
        maxParts: Int,
    ): List<FunctionPart> {
        val code =
            diagram.nodes.filter { it.kind !in markerKinds }.sortedWith(compareBy({ it.line }, { it.endLine }))
        if (code.isEmpty()) return emptyList()

        // Pull the comment lines right above the first node into the first part.
        var start = code.first().line
        // Climbs over comment lines directly above the first node. It stops before the function's
        // start line, so the header is never pulled in. lines[start - 2] is line start - 1.
        if (lines != null) while (start - 1 > diagram.startLine &&
            commentPrefix.containsMatchIn(lines.getOrNull(start - 2) ?: "")) start--

        val funcEnd = code.maxOf { it.endLine }

        // Guide depth — the code's left edge — keeps inner blocks together
        // when [lines] is available.
        val text: (Int) -> String = { l -> lines?.getOrNull(l - 1).orEmpty() }
        // The smallest indent of any non-blank line in the function. Lines indented 4 and 8 give a
        // depth of 4.
        val depth = (start..funcEnd).map(text)
            .filter(String::isNotBlank).minOfOrNull { it.indexOfFirst { c -> !c.isWhitespace() }.coerceAtLeast(0) }
            ?: 0
        // Without source lines, every line counts as being at guide depth.
        val guide: (Int) -> Boolean = { l ->
            lines == null || (text(l).isNotBlank() && text(l).indexOfFirst { !it.isWhitespace() }.coerceAtLeast(0) == depth)
        }

        // Cut right below a blank line in the code, but only when [lines] is given.
        val blanks =
            if (lines == null) emptyList()
            else (start + 1..funcEnd).filter { text(it - 1).isBlank() && guide(it) }
        // Block-based cuts are used only when no blank line gives a cut.
        val tearLines = if (blanks.isNotEmpty()) blanks else collectBreaks(code, guide)

        // A part starts at the function's top and at each tear line.
        val starts = (listOf(start) + tearLines).distinct().sorted()
        val parts = starts.mapIndexed { index, s ->
            val end = (starts.getOrNull(index + 1)?.minus(1)) ?: funcEnd
            val calls = code.filter { it.line in s..end }
            // A stretch with no nodes, such as one holding only comments, is dropped.
            if (calls.isEmpty()) return@mapIndexed null
            // Trim trailing blank lines off a part's end.
            val trimmedEnd = (end downTo s).firstOrNull {
                lines == null || text(it).isNotBlank() } ?: end
            // The end is never before the part's last node line. The part's first line supplies
            // its comment.
            FunctionPart(s, maxOf(trimmedEnd, calls.maxOf { it.line }), calls, commentText(text(s)))
        }.filterNotNull().toMutableList()

        // Over budget: merge the neighbouring pair with the fewest calls, then the fewest nodes.
        val budget = maxParts.coerceAtLeast(1)
        while (parts.size > budget) {
            // On a tie, minWith keeps the leftmost pair.
            val pick = (0 until parts.size - 1)
                .minWith(compareBy({ parts[it].calls.size + parts[it + 1].calls.size }, { parts[it].nodes.size + parts[it + 1].nodes.size }))
            val a = parts[pick]; val b = parts[pick + 1]
            // Both halves are named before the slot is overwritten. Only index 0 is named as the
            // first part. Names gathered by earlier merges are kept, not renamed.
            parts[pick] = FunctionPart(
                a.from, b.to, a.nodes + b.nodes, a.comment,
                merged = a.merged.ifEmpty { listOf(StageNamer.summarize(a, pick == 0).name) } +
                    b.merged.ifEmpty { listOf(StageNamer.summarize(b, false).name) },
            )
            parts.removeAt(pick + 1)
        }
        return parts
    }

    // At guide depth, a block-opening node starts a part, and the next
    // guide-depth node below it starts another.
    private fun collectBreaks(code: List<ActivityNode>, guide: (Int) -> Boolean): List<Int> {
        val result = ArrayList<Int>()
        var blockEnd: Int? = null
        for (node in code) {
            if (guide(node.line)) {
                // A block opener at guide depth cuts. The next guide-depth node after it cuts
                // again, closing the block.
                if (node.kind in blockKinds) {
                    result.add(node.line)
                    blockEnd = node.line
                } else if (blockEnd != null && node.line > blockEnd) {
                    result.add(node.line)
                    blockEnd = null
                }
            }
        }
        return result
    }

    // The text of a comment line without its markers, or null when the line
    // is no comment or the comment is empty.
    fun commentText(text: String): String? {
        val match = commentPrefix.find(text) ?: return null
        val body = text.substring(match.range.last + 1).trim().removeSuffix("*/").trim()
        return body.ifEmpty { null }
    }
}
