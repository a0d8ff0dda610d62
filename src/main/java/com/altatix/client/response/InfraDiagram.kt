package com.altatix.client.response

/** A Terraform root module: its resources and the references between them. */
data class InfraDiagram(
    val root: String,
    val nodes: List<InfraNode>,
    val edges: List<InfraEdge>,
    val notes: List<String> = emptyList(),
) {
    /** A reference from one resource to another. */
    data class InfraEdge(val from: String, val to: String, val kind: String, val label: String = "")
}
