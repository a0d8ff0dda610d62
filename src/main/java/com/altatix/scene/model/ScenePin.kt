package com.altatix.scene.model

/**
 * Only title and image may be omitted; id, block and text are required.
 */
data class ScenePin(
    val id: String,
    val block: String,
    val text: String,
    // Huge CTA-style label rendered centered on the pin.
    val title: String? = null,
    // Optional drawable resource name. When set, rendered behind [title]
    // with a dark scrim.
    val image: String? = null,
)
