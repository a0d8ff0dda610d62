package com.altatix.scene.script

/**
 * A titled panel made of rows.
 *
 * @property title  panel heading.
 * @property rows   rows the panel renders (see [ScriptRow]).
 * @property icon   optional short glyph next to the title.
 */
data class ScriptPanel(
    val title: String,
    val rows: List<ScriptRow> = emptyList(),
    val icon: String? = null,
)
