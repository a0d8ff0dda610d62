package com.altatix.scene.script.edit

import com.altatix.scene.script.SceneScript

/** The title and summary of the script; a null one keeps what the script has. */
data class SetHeading(
    val title: String? = null,
    val summary: String? = null
) : ScriptEdit {
    /**
     * An empty string is not null, so it replaces the current value.
     */
    override fun applyTo(script: SceneScript): SceneScript = script.copy(
        title = title ?: script.title,
        summary = summary ?: script.summary
    )
}
