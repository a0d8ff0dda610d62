package com.altatix.scene.script.edit

import com.altatix.scene.script.SceneScript

/** Drop a phase; its steps move into the phase [into], or lose their phase when [into] is null or blank. */
data class RemovePhase(val name: String, val into: String? = null) : ScriptEdit {
    override fun applyTo(script: SceneScript): SceneScript {
        require(script.phases.any { it.name == name }) { "there is no phase $name" }
        // Trimmed, and blank counts as null: " b " targets phase b, while "  " clears the phase.
        val target = into?.trim()?.takeIf { it.isNotEmpty() }
        // The target must differ from name, because that phase is being removed.
        require(target == null || (target != name && script.phases.any { it.name == target })) {
            "there is no other phase $target to move its steps into"
        }
        return script.copy(
            phases = script.phases.filterNot { it.name == name },
            steps = script.steps.map { if (it.phase == name) it.copy(phase = target) else it },
        )
    }
}
