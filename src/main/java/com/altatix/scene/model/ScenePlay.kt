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
    // A pick's choices or a break's blocks to take down (empty for other kinds).
    val ways: List<SceneWay> = emptyList(),
    // What a knob turns, shown above the stage for [PlayKind.KNOB].
    val label: String? = null,
    // A knob's values (mutually exclusive options).
    val variants: List<SceneVariant> = emptyList(),
)
