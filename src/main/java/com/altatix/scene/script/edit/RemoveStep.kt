package com.altatix.scene.script.edit

import com.altatix.scene.script.SceneScript

/** Remove the step at 1-based position [at]. Steps after it shift down by one. */
data class RemoveStep(val at: Int) : ScriptEdit {
    override fun applyTo(script: SceneScript): SceneScript {
        require(at in 1..script.steps.size) { "there is no step $at; the script has ${script.steps.size}" }
        // Converts to 0-based: at = 1 drops the first step, at = size the last.
        return script.copy(steps = script.steps.filterIndexed { index, _ -> index != at - 1 })
    }
}
