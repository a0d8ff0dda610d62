/*
 * Returns a copy of the script with one step swapped out, so the step count stays the same.
 */
package com.altatix.scene.script.edit

import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptStep

/**
 * Replace the step at [at] (1-based).
 */
data class SetStep(val at: Int, val step: ScriptStep) : ScriptEdit {
    override fun applyTo(script: SceneScript): SceneScript {
        require(at in 1..script.steps.size) {
            "there is no step $at; the script has ${script.steps.size}"
        }
        // The 1-based position maps to list index at - 1, so at = 3 replaces the third step.
        return script.copy(steps = script.steps.toMutableList().also { it[at - 1] = step })
    }
}
