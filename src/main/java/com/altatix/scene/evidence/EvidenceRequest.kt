package com.altatix.scene.evidence

/** What to get evidence for. */
data class EvidenceRequest(
    val blocks: List<EvidenceBlock> = emptyList(),
    val links: List<EvidenceLink> = emptyList(),
)
