package com.altatix.scene.script

/**
 * One row of a script: a label, an optional value, and its mark, "plain" by default.
 */
data class ScriptRow(
    val label: String,
    val value: String = "",
    val mark: String = "plain",
)
