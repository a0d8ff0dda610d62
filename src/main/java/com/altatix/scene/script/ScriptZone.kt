package com.altatix.scene.script

/** A labelled grouping of blocks with an optional [tone]. */
data class ScriptZone(
    val id: String,
    val label: String,
    val blocks: List<String>,
    val tone: String? = null,
)
