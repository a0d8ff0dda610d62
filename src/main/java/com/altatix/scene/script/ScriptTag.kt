package com.altatix.scene.script

/**
 * Only block and text are required; tone falls back to "muted".
 */
data class ScriptTag(
    val block: String,
    val text: String,
    val tone: String = "muted",
    val icon: String? = null,   // icon key
    val meter: Double? = null,  // fill level of the tag's bar
)
