/*
 * Moves one step of a scene script to a new 1-based position in a copied script.
 */
package com.altatix.scene.script.edit

import com.altatix.scene.script.SceneScript

/** Moves the step numbered [from] so that it becomes step [to]. */
data class MoveStep(val from: Int, val to: Int) : ScriptEdit {
    override fun applyTo(script: SceneScript): SceneScript {
        val last = script.steps.size
        require(from in 1..last && to in 1..last) {
            "steps are 1 to $last; there is no step ${if (from !in 1..last) from else to}"
        }
        val steps = script.steps.toMutableList()
        // Removing first makes index to-1 valid: with A,B,C, moving 1 to 3 leaves B,C, then
        // appends A as step 3.
        steps.add(to - 1, steps.removeAt(from - 1))
        return script.copy(steps = steps)
    }
}
