package com.altatix.client.response

/** What a change reaches: the files it changes, the files they affect and the tests that reach them. */
data class ImpactResponse(
    val label: String,
    val changed: List<ImpactFile>,
    val affected: List<ImpactFile>,
    val tests: List<String> = emptyList(),
    val layers: List<ImpactCount> = emptyList(),
    val notes: List<String> = emptyList(),
)
