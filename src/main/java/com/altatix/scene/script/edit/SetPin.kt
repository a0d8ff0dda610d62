/*
 * Returns a copy of the script with the pin added at the end, or swapped in for the first pin that
 * has the same id.
 */
package com.altatix.scene.script.edit

import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptPin

/**
 * Add a pin, or replace the pin with the same [ScriptPin.id].
 */
data class SetPin(val pin: ScriptPin) : ScriptEdit {
    override fun applyTo(script: SceneScript): SceneScript {
        val id = pin.id
        // A null or blank id throws IllegalArgumentException before the pin list is searched.
        require(!id.isNullOrBlank()) { "the pin has no id" }
        // -1 means no pin matches; if several share the id, only the first is replaced.
        val at = script.pins.indexOfFirst { it.id == id }
        val pins = when {
            at < 0 -> script.pins + pin
            else -> script.pins.toMutableList().also { it[at] = pin }
        }
        return script.copy(pins = pins)
    }
}
