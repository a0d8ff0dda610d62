package com.altatix.client.response

/** One message from lane [from] to lane [to], made at [line] by [callerId]. */
data class SequenceMessage(
    val id: String,
    val from: String,
    val to: String,
    val kind: String,
    val label: String,
    val arguments: String = "",
    val note: String = "",
    val calleeId: String? = null,
    val callerId: String = "",
    val returnId: String? = null,
    val file: String? = null,
    val line: Int = 0,
    val frames: List<String> = emptyList(),
)
