/*
 * Classifies a FunctionPart's steps in a fixed priority order (opening guard, all return, all
 * throw, loop, call, decision, else build) to pick a verb, label and description for a StageName.
 * The part's own comment overrides the label, and merged names replace the description.
 */
package com.altatix.scene.function

import com.altatix.client.response.ActivityNode

/**
 * Names a part of a function from its shape: step kinds, calls, whether it
 * leaves early, and the comment written over it.
 */
object FunctionNames {

  private val LEAVES = setOf("return", "throw", "jump")

  fun of(part: FunctionPart, opens: Boolean): StageName {
    val kinds = part.nodes.map { it.kind }
    // A non-blank label wins over the raw callee, and repeated targets count once.
    val calls = part.calls.mapNotNull { it.calleeLabel?.takeIf(String::isNotBlank) ?: it.callee }.distinct()
    // Throws on a part with no nodes, so parts must be non-empty.
    val lead = part.nodes.first()

    val reading = { n: ActivityNode -> n.title.ifBlank { n.text.trim() }.ifBlank { n.kind } }

    val (verb, action, does) = when {
      opens && calls.isEmpty() && kinds.any { it in LEAVES } ->
        Triple("check", "Guards", "Leaves early when it cannot go on.")
      kinds.all { it == "return" } -> Triple("return", reading(lead), "Hands back the result.")
      kinds.all { it == "throw" } -> Triple("throw", reading(lead), "Stops with an error.")
      // A loop that also makes calls still reads as a loop, since this case is checked first.
      kinds.any { it == "loop" } ->
        Triple("loop", reading(part.nodes.first { it.kind == "loop" }),
          if (calls.isEmpty()) "Repeats its steps." else "Repeats, calling ${calls.joinToString()}.")
      // Calls [a, b, c] give the label "a +2".
      calls.isNotEmpty() ->
        Triple("call", calls.first() + if (calls.size > 1) " +${calls.size - 1}" else "",
          "Calls ${calls.joinToString()}.")
      lead.kind == "decision" -> Triple("branch", reading(lead), "Goes one way or the other.")
      else -> Triple("build", reading(lead),
        if (part.nodes.size == 1) "One step, nothing called in the project."
        else "${part.nodes.size} steps, nothing called in the project.")
    }
    // The programmer's own comment speaks before any deduction of ours does.
    val says = part.comment?.let { it.replaceFirstChar { c -> c.uppercase() } } ?: action
    // A single merged name is ignored, while [x, y] gives "2 parts: x · y".
    val holds =
      if (part.merged.size > 1) "${part.merged.size} parts: " + part.merged.joinToString(" · ")
      else does
    return StageName(says, verb, holds)
  }
}
