package com.altatix.scene.script

/**
 * A scene described as data: its blocks, links, steps and their annotations.
 */
data class SceneScript(
    val title: String,
    val summary: String = "",
    val blocks: List<ScriptBlock> = emptyList(),
    val links: List<ScriptLink> = emptyList(),
    val steps: List<ScriptStep> = emptyList(),
    val notes: List<String> = emptyList(),
    val pins: List<ScriptPin> = emptyList(),
    val zones: List<ScriptZone> = emptyList(),
    val phases: List<ScriptPhase> = emptyList(),
    val view: String? = null,
    val pages: List<ScriptPage> = emptyList(),
)
