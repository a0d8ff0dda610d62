package com.altatix.scene.model

/** A badge on a block. */
data class SceneBadge(
    val block: String,
    val text: String,
    val tone: String = "muted",
    /** Optional icon name. */
    val icon: String? = null,
    /** Optional meter value. */
    val meter: Double? = null,
)
