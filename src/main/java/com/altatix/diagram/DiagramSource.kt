package com.altatix.diagram

/** A place in the source: a file's line range, and the symbol and label it stands for. */
data class DiagramSource(
    val file: String,
    val startLine: Int,
    val endLine: Int = startLine,
    val symbolId: String? = null,
    val label: String? = null,
)
