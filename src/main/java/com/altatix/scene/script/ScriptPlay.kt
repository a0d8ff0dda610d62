package com.altatix.scene.script

/**
 * A play entry of a script: its [kind], its [prompt], and the optional parts that go with it.
 */
data class ScriptPlay(
    val kind: String,
    val prompt: String,
    val answer: String? = null,
    val why: String? = null,
    val hints: List<String> = emptyList(),
    val ways: List<ScriptWay> = emptyList(),
    val label: String? = null,
    val variants: List<ScriptVariant> = emptyList(),
)
