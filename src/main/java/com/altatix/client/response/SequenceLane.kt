package com.altatix.client.response

/** One lane of a sequence diagram, with the lines that declare it. */
data class SequenceLane(
    val id: String,
    val label: String,
    val kind: String,
    val role: String,
    val file: String? = null,
    val line: Int? = null,
    val endLine: Int? = null,
)
