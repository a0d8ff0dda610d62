package com.altatix.scene.script

import com.altatix.scene.model.Scene

/** The outcome of compiling a script. */
sealed interface ScriptResult {
    /** The script compiled, and this is the scene it builds. */
    data class Compiled(val script: SceneScript, val scene: Scene) : ScriptResult

    /** The script cannot be used. Says which parts fail, and where. */
    data class Refused(val problems: List<ScriptProblem>) : ScriptResult {
        /**
         * An empty problem list throws IllegalArgumentException here, so every Refused always has
         * something to report.
         */
        init {
            require(problems.isNotEmpty()) { "A refusal names at least one problem." }
        }
    }
}
