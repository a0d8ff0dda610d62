package com.altatix.scene.script

/** One problem in a script, with the path it happened at. */
data class ScriptProblem(
    val at: ScriptPath,
    val message: String,
) {
    /**
     * This problem as text, with [where] naming the script it is about.
     * An empty [where] gives the same text as [toString].
     */
    fun describe(where: String): String =
        when {
            where.isEmpty() -> toString()
            // A problem at the script itself is shown without its path.
            at.isScript() -> "$where: $message"
            else -> "$where, $at: $message"
        }

    /**
     * Problems at the script itself print only their message; others lead with their path,
     * matching describe when where is empty.
     */
    override fun toString(): String = if (at.isScript()) message else "$at: $message"
}
