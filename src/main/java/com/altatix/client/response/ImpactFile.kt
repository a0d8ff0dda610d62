package com.altatix.client.response

/** One file a change reaches, [level] calls away, with the functions it reaches there. */
data class ImpactFile(
    val path: String,
    val level: Int,
    val functions: List<String> = emptyList(),
    val via: String? = null,
    val line: Int? = null,
)
