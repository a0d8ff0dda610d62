package com.altatix.client.response

/** One node of an activity diagram; [callee] is the symbol it calls, if any. */
data class ActivityNode(
    val id: String,
    val kind: String,
    val title: String,
    val text: String,
    val line: Int,
    val endLine: Int,
    val callee: String? = null,
    val calleeLabel: String? = null,
)
