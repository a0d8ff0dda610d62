/*
 * Fails unless some pin has this id, then returns a script copy with every pin of that id removed.
 */
package com.altatix.scene.script.edit

import com.altatix.scene.script.SceneScript

/** Drop a pin from the script's pins. */
data class RemovePin(val id: String) : ScriptEdit {
    override fun applyTo(script: SceneScript): SceneScript {
        // An unknown id throws IllegalArgumentException rather than returning the script
        // unchanged.
        require(script.pins.any { it.id == id }) { "there is no pin $id" }
        return script.copy(pins = script.pins.filterNot { it.id == id })
    }
}
