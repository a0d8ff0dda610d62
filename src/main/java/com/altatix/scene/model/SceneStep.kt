/*
 * Holds one scene step for JSON output through Jackson. It has a required title, body lines, shown
 * and focus lists and flows, plus many optional extras that default to empty lists or null.
 */
package com.altatix.scene.model

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * Only the first five properties must be passed. Log and page are dropped from JSON when null, and
 * linePeeks when empty. LinePeeks may still hold null entries.
 */
data class SceneStep(
    val title: String,
    val body: List<String>,
    val shown: List<String>,
    val focus: List<String>,
    val flows: List<SceneFlow>,
    val badges: List<SceneBadge> = emptyList(),
    val callout: SceneCallout? = null,
    val alerts: List<String> = emptyList(),
    val metrics: List<SceneMetric> = emptyList(),
    val short: String? = null,
    val phase: String? = null,
    val panel: ScenePanel? = null,
    val counters: List<SceneCounter> = emptyList(),
    val gates: List<SceneGate> = emptyList(),
    val ghosts: List<String> = emptyList(),
    val peek: ScenePeek? = null,
    val play: ScenePlay? = null,
    /** Serialized away when absent. */
    @get:JsonInclude(JsonInclude.Include.NON_NULL)
    val log: SceneLog? = null,
    /** Serialized away when empty. */
    @get:JsonInclude(JsonInclude.Include.NON_EMPTY)
    val linePeeks: List<ScenePeek?> = emptyList(),
    @get:JsonInclude(JsonInclude.Include.NON_NULL)
    val page: String? = null,
)
