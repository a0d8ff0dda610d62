package com.altatix.scene.script

/**
 * A narration note bound to a diagram block.
 *
 * @property block the diagram block this pin speaks about.
 * @property text  the prose.
 * @property title optional short label rendered next to the prose.
 * @property id    optional id.
 * @property image optional image.
 */
data class ScriptPin(
    val block: String,
    val text: String = "",
    val title: String? = null,
    val id: String? = null,
    val image: String? = null,
)
