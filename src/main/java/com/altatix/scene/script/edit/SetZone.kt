/*
 * Returns a copy of the script with the zone added at the end, or swapped in for the first zone
 * that has the same id, keeping the order of the other zones.
 */
package com.altatix.scene.script.edit

import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptZone

/**
 * Add a zone, or replace the zone with the same [ScriptZone.id].
 */
data class SetZone(val zone: ScriptZone) : ScriptEdit {
    override fun applyTo(script: SceneScript): SceneScript {
        // Blank ids are rejected with IllegalArgumentException before the lookup.
        require(zone.id.isNotBlank()) { "the zone has no id" }
        val at = script.zones.indexOfFirst { it.id == zone.id }
        val zones = when {
            // With no match, the existing zones stay as they are and this zone goes last.
            at < 0 -> script.zones + zone
            else -> script.zones.toMutableList().also { it[at] = zone }
        }
        return script.copy(zones = zones)
    }
}
