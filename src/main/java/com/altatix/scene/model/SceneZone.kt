package com.altatix.scene.model

/**
 * An architecture-scene zone: a labelled region grouping related file blocks.
 */
data class SceneZone(
    val id: String,
    val label: String,
    val blocks: List<String>,
    val tone: String = "muted",
)
