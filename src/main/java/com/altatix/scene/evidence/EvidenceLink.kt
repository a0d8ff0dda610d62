package com.altatix.scene.evidence

/** A scene-graph edge to get evidence for, between the node ids [from] and [to]. */
data class EvidenceLink(
    val id: String,
    val from: String,
    val to: String,
    /** The claim type for this edge, if any. */
    val claim: String? = null,
    val label: String = "",
)
