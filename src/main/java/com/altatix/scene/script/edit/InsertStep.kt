package com.altatix.scene.script.edit

import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptStep

/** Inserts [step] so that it becomes step [at] — 1 puts it first. */
data class InsertStep(val at: Int, val step: ScriptStep) : ScriptEdit {
    override fun applyTo(script: SceneScript): SceneScript {
        // Allowing size + 1 lets a step be appended; the 1-based position becomes list index at -
        // 1.
        require(at in 1..script.steps.size + 1) {
            "a step can go at 1 to ${script.steps.size + 1}, not $at"
        }
        return script.copy(steps = script.steps.toMutableList().apply { add(at - 1, step) })
    }
}
