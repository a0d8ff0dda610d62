package com.altatix.scene.source

/** Facts about one source file; module, layer and category are kept as plain strings. */
data class FileFacts(
    val path: String,
    val module: String,
    val layer: String,
    val category: String,
    val lines: Int,
)
