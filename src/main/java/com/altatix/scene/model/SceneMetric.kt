package com.altatix.scene.model

/**
 * A fact cell in the scene's metrics band.
 * [tone] defaults to `muted`; [icon] is optional.
 */
data class SceneMetric(
    val label: String,
    val value: String,
    val tone: String = "muted",
    val icon: String? = null,
)
