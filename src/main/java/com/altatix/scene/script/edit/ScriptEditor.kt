package com.altatix.scene.script.edit

import com.altatix.scene.script.SceneCompiler
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptPath
import com.altatix.scene.script.ScriptProblem
import com.altatix.scene.script.ScriptResult

/**
 * Applies edits in order and compiles the script that results. Every edit that cannot be made
 * is collected as a problem named by its place in the batch (counting from 1); if there are
 * any, the batch is refused instead of compiled.
 */
class ScriptEditor(private val compiler: SceneCompiler) {
    fun apply(script: SceneScript, edits: List<ScriptEdit>): ScriptResult {
        val problems = mutableListOf<ScriptProblem>()
        // A failed edit passes the script on unchanged, so later edits still run and every failing
        // edit in the batch is reported, not only the first.
        val edited = edits.foldIndexed(script) { index, current, edit ->
            try {
                edit.applyTo(current)
            } catch (e: IllegalArgumentException) {
                problems += ScriptProblem(ScriptPath.edit(index + 1), e.message ?: "it cannot be made")
                current
            }
        }
        if (problems.isNotEmpty()) return ScriptResult.Refused(problems)
        return compiler.compile(edited)
    }
}
