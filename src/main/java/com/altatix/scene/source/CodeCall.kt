package com.altatix.scene.source

/** A call edge from one symbol to another. */
data class CodeCall(
    val from: String,
    val to: String,
    val name: String,
    val line: Int,
    val confidence: String,
)
