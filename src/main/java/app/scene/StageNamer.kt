/*
 * Picks a kind, a title and a one-line blurb for one function part by testing its nodes against
 * ordered rules, where the first match wins. FunctionSplitter calls it while merging parts,
 * storing the returned names in `merged`.
 */
package app.scene

import com.altatix.client.response.ActivityNode
import com.altatix.scene.function.FunctionPart
import com.altatix.scene.function.StageName

// Names a function part from its own shape: its hand-written comment, what it
// calls, or what kinds of steps it holds.
object StageNamer {

    // Node kinds that leave the function early.
    private val exitKinds = setOf("return", "throw", "jump")

    fun summarize(part: FunctionPart, isFirst: Boolean): StageName {
        val kinds = part.nodes.map { it.kind }

        // Each call is named by its callee label unless that is null or blank, then by its callee;
        // duplicates drop while first-seen order stays.
        val via = part.calls.mapNotNull { it.calleeLabel?.ifBlank { null } ?: it.callee }
            .distinct()
        // Assumes the part holds at least one node; an empty part would throw here.
        val first = part.nodes.first()

        // A guard at the top — the classic `if (empty) return` clause.
        val (kind, target, summary) = when {
            // Order matters: a first part with no calls that only returns is named a check, not a
            // return.
            isFirst && via.isEmpty() && exitKinds.any { it in kinds } ->
                Triple("check", "Guards", "Leaves early when it cannot go on.")
            kinds.all { it == "return" } ->
                Triple("return", labelOf(first), "Hands back the result.")
            kinds.all { it == "throw" } ->
                Triple("throw", labelOf(first), "Stops with an error.")
            kinds.contains("loop") -> {
                val loop = part.nodes.first { it.kind == "loop" }
                val doing = if (via.isEmpty()) "Repeats its steps."
                            else "Repeats, calling ${via.joinToString()}."
                Triple("loop", labelOf(loop), doing)
            }
            via.isNotEmpty() ->
                Triple(
                    "call",
                    via.first() + if (via.size > 1) " +${via.size - 1}" else "",
                    "Calls ${via.joinToString()}.",
                )
            first.kind == "decision" ->
                Triple("branch", labelOf(first), "Goes one way or the other.")
            else ->
                Triple(
                    "build",
                    labelOf(first),
                    if (part.nodes.size == 1) "One step, nothing called in the project."
                    else "${part.nodes.size} steps, nothing called in the project.",
                )
        }

        // The hand-written comment outranks every guess.
        val title = part.comment?.replaceFirstChar { it.uppercase() } ?: target
        // A part merged from X and Y reads "2 parts: X · Y"; a single merged name keeps the rule's
        // summary.
        val blurb =
            if (part.merged.size > 1) "${part.merged.size} parts: " + part.merged.joinToString(" · ")
            else summary
        return StageName(title, kind, blurb)
    }

    /**
     * Falls back from title to trimmed text to the node kind.
     */
    private fun labelOf(node: ActivityNode): String =
        node.title.ifBlank { node.text.trim() }.ifBlank { node.kind }
}
