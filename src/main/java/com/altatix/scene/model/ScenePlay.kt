package com.altatix.scene.model

/**
 * Only kind and prompt are required; answer, why and label default to null, lists to empty.
 */
data class ScenePlay(
    val kind: PlayKind,
    val prompt: String,
    val answer: String? = null,
    val why: String? = null,
    val hints: List<String> = emptyList(),
    // Scope-picker / redundancy-scan choices (empty for other kinds).
    val ways: List<SceneWay> = emptyList(),
    // Builder contract chip rendered above the stage for [PlayKind.CodeBuilder].
    val label: String? = null,
    // Surgeon DS-variant chooser rows (mutually exclusive options).
    val variants: List<SceneVariant> = emptyList(),
)
