package com.altatix.scene.services

/**
 * One source of service declarations: an id, a label and the [files] it covers.
 */
data class ServiceSource(
    val id: String,
    val label: String,
    val files: List<String>,
)
