package com.altatix.scene.source

/** A list of recording pages and whether collecting them stopped early. */
data class RecordingPages(
    val pages: List<String>,
    val stoppedEarly: Boolean,
)
