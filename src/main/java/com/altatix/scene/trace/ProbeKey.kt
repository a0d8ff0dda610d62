package com.altatix.scene.trace

/** A probe is `source` ⨯ `probe` on one `connection` — every key below is built from all three. */
data class ProbeKey(
    val connection: String,
    val source: Int,
    val probe: Int,
)
