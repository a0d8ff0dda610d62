package com.altatix.scene.evidence

import com.altatix.diagram.DiagramSource

/** Why a specific link exists. */
data class LinkEvidence(
    val link: String,
    val kind: EvidenceKind,
    /** Human-readable reason. */
    val why: String,
    /** Where the evidence lives in source, or null when unknown. */
    val source: DiagramSource? = null,
    /** Claim type, e.g. [CALL] or [OBSERVED]. */
    val claim: String = CALL,
) {
    /**
     * CALL is the default claim; OBSERVED matches EvidenceKind.OBSERVED's id text but is separate.
     */
    companion object {
        const val CALL = "call"
        const val OBSERVED = "observed"
    }
}
