package com.altatix.scene.script

/**
 * A labelled counter on element [block], going from [from] to [value].
 */
data class ScriptCounter(
    val block: String,
    val label: String,
    val value: Int,
    val from: Int? = null,
)
