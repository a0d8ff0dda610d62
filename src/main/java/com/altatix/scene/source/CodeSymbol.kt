package com.altatix.scene.source

/** A symbol from the call graph, with the file and line range that declare it. */
data class CodeSymbol(
    val id: String,
    val label: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
)
