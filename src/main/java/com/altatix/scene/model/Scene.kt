package com.altatix.scene.model

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * A diagram: blocks, links and steps, plus optional annotations (notes,
 * pins, zones), phases, a saved view and pages.
 */
data class Scene(
    val title: String,
    val summary: String,
    val blocks: List<SceneBlock>,
    val links: List<SceneLink>,
    val steps: List<SceneStep>,
    val notes: List<String> = emptyList(),
    val pins: List<ScenePin> = emptyList(),
    val zones: List<SceneZone> = emptyList(),
    val version: Int = 1,
    val savedBoardId: String? = null,
    @get:JsonInclude(JsonInclude.Include.NON_EMPTY) val phases: List<ScenePhase> = emptyList(),
    /** Saved view; omitted from JSON when absent. */
    @get:JsonInclude(JsonInclude.Include.NON_NULL) val view: SceneView? = null,
    /** See [ScenePage]; omitted from JSON when empty. */
    @get:JsonInclude(JsonInclude.Include.NON_EMPTY) val pages: List<ScenePage> = emptyList(),
)
