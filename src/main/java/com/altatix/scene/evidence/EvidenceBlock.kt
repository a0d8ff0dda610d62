package com.altatix.scene.evidence

import com.altatix.diagram.DiagramSource

/** A requested block: the caller's own block id plus a human label. */
data class EvidenceBlock(
    val id: String,
    val label: String = "",
    /** Position in the source, or null when unknown. */
    val source: DiagramSource? = null,
)
