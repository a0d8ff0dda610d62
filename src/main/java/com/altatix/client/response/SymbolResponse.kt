package com.altatix.client.response

/** One declaration of the index, with the lines that declare it. */
data class SymbolResponse(
    val id: String,
    val name: String,
    val owner: String,
    val kind: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val callable: Boolean,
)
