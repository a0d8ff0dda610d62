package com.altatix.scene.script

import com.altatix.diagram.DiagramSource

/**
 * One named phase of a script.
 *
 * @property name   phase name.
 * @property verb   short tag for the phase's action.
 * @property does   sentence describing what happens in this phase.
 * @property tone   optional tone token.
 * @property source optional source belonging to this phase.
 */
data class ScriptPhase(
    val name: String,
    val verb: String = "",
    val does: String = "",
    val tone: String? = null,
    val source: DiagramSource? = null,
)
