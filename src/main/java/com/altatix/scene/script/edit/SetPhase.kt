package com.altatix.scene.script.edit

import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptPhase

/**
 * Add a phase, or replace the one named [was] (by default the one with this phase's name).
 * A step says which phase it is in by that phase's name, so a rename moves every step
 * carrying the old name instead of stranding them.
 */
data class SetPhase(val phase: ScriptPhase, val was: String? = null) : ScriptEdit {
    override fun applyTo(script: SceneScript): SceneScript {
        require(phase.name.isNotBlank()) { "the phase has no name" }
        // A blank was looks up the phase's own name.
        val old = was?.trim()?.ifEmpty { null } ?: phase.name
        val at = script.phases.indexOfFirst { it.name == old }
        // With a null or blank was, an unknown name is added at the end; any other was must match
        // an existing phase.
        require(at >= 0 || was.isNullOrBlank()) { "there is no phase $old" }
        if (at < 0) return script.copy(phases = script.phases + phase)
        val phases = script.phases.toMutableList().apply { this[at] = phase }
        // Steps are rewritten only on a rename.
        val steps = if (old == phase.name) script.steps
        else script.steps.map { if (it.phase == old) it.copy(phase = phase.name) else it }
        return script.copy(phases = phases, steps = steps)
    }
}
