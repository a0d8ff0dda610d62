package com.altatix.scene.script

/**
 * One labelled path made of [steps]. [label] is empty when no label is set. [block] is an
 * optional block id associated with this way, or null.
 */
data class ScriptWay(
    val label: String = "",
    val steps: List<ScriptStep> = emptyList(),
    val block: String? = null,
)
