package com.altatix.scene.model

/** One terminal-transcript line. [mark] defaults to `plain`. */
data class SceneLog(
    val subject: String,
    val outcome: String = "",
    val mark: String = "plain",
)
