package com.altatix.scene.script

import com.altatix.scene.model.SceneMetric

/**
 * Variant identified by [value] that carries its own flows, tags, alerts, metrics, counters,
 * gates, and callout.
 */
data class ScriptVariant(
    val value: String,
    val flows: List<ScriptFlow> = emptyList(),
    val tags: List<ScriptTag> = emptyList(),
    val alerts: List<String> = emptyList(),
    val metrics: List<SceneMetric> = emptyList(),
    val counters: List<ScriptCounter> = emptyList(),
    val gates: List<ScriptGate> = emptyList(),
    val callout: ScriptCallout? = null,
) {
    /**
     * True only when every list is empty and callout is null; value is ignored, so a variant with
     * just a value still counts as empty.
     */
    val isEmpty: Boolean
        get() = flows.isEmpty() && tags.isEmpty() && alerts.isEmpty() &&
            metrics.isEmpty() && counters.isEmpty() && gates.isEmpty() && callout == null
}
