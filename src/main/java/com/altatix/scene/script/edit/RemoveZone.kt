/*
 * Removes every zone with the given id from a copy of the script; when no zone has that id,
 * require throws IllegalArgumentException, which ScriptEditor records as a problem.
 */
package com.altatix.scene.script.edit

import com.altatix.scene.script.SceneScript

data class RemoveZone(val id: String) : ScriptEdit {
    override fun applyTo(script: SceneScript): SceneScript {
        require(script.zones.any { it.id == id }) { "there is no zone $id" }
        return script.copy(zones = script.zones.filterNot { it.id == id })
    }
}
