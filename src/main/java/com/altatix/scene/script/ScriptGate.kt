package com.altatix.scene.script

/**
 * A gate on a block, closed unless [open] is set.
 */
data class ScriptGate(
    val block: String,
    val open: Boolean = false,
)
