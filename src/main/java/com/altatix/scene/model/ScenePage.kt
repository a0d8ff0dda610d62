package com.altatix.scene.model

/**
 * An extra scene page: its heading [title] plus its [html] content.
 */
data class ScenePage(
    val id: String,
    val title: String,
    val html: String,
)
