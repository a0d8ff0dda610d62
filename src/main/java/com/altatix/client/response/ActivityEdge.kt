package com.altatix.client.response

/** One edge of an activity diagram. */
data class ActivityEdge(
    val id: String,
    val from: String,
    val to: String,
    val label: String = "",
)
