package com.altatix.scene.script

import com.altatix.scene.model.SceneMetric
import com.fasterxml.jackson.annotation.JsonInclude

/**
 * Only title is required; every other field defaults to an empty list or null, so a step can hold
 * just a heading, with run-engine fields added when needed. Focus and stage are nullable lists, so
 * null stays distinct from an empty list. As a data class, equality and copy() cover every field,
 * comparing lists by content.
 */
data class ScriptStep(
    val title: String,                       // step heading
    val body: List<String> = emptyList(),    // what the step explains
    val add: List<String> = emptyList(),     // block ids to show
    val remove: List<String> = emptyList(),  // block ids to hide
    val focus: List<String>? = null,         // block ids to spotlight (null = no spotlight)
    val flows: List<ScriptFlow> = emptyList(),
    val tags: List<ScriptTag> = emptyList(),
    val alerts: List<String> = emptyList(),  // alert ids to raise
    val metrics: List<SceneMetric> = emptyList(),
    val panel: ScriptPanel? = null,          // optional info overlay
    val callout: ScriptCallout? = null,      // optional note
    val short: String? = null,               // optional short teleprompter line
    // Run engine (all optional):
    val phase: String? = null,               // pinned phase badge
    val counters: List<ScriptCounter> = emptyList(),   // ticks on screen while the step plays
    val gates: List<ScriptGate> = emptyList(),         // beats that expect a slide action
    val ghosts: List<String> = emptyList(),  // block ids to show dimmed (ghost) instead of hidden
    val peek: ScriptPeek? = null,            // peek strip in the panel
    val play: ScriptPlay? = null,            // event clock state for the flows this step fires
    val stage: List<String>? = null,         // the slide's visible-by-default set
    val log: ScriptLog? = null,              // a live output window streamed during the step
    // Multi-line peek strip; omitted from JSON when empty.
    @get:JsonInclude(JsonInclude.Include.NON_EMPTY)
    val linePeeks: List<ScriptPeek?> = emptyList(),
    val page: String? = null,                // browser URL shown during the step
)
