package com.altatix.client.response

/** A function's activity diagram: its nodes, the edges between them and the analyser's notes. */
data class ActivityDiagram(
    val symbolId: String,
    val label: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val supported: Boolean,
    val nodes: List<ActivityNode>,
    val edges: List<ActivityEdge>,
    val notes: List<String> = emptyList(),
)
