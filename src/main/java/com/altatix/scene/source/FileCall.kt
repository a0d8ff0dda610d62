package com.altatix.scene.source

/** Number of calls from one file into another. */
data class FileCall(
    val from: String,
    val to: String,
    val calls: Int,
)
