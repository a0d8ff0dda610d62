package com.altatix.scene.script

/**
 * One log entry: an outcome recorded for a subject.
 *
 * @property subject what the entry is about.
 * @property outcome short phrase describing the outcome.
 * @property mark   display mark for the entry; defaults to `plain`.
 */
data class ScriptLog(
    val subject: String,
    val outcome: String = "",
    val mark: String = "plain",
)
