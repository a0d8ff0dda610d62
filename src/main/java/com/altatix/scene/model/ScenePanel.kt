package com.altatix.scene.model

/**
 * A metrics-band card. [title] is the card heading; [icon] is optional.
 */
data class ScenePanel(
    val title: String,
    val rows: List<PanelRow>,
    val icon: String? = null,
)
