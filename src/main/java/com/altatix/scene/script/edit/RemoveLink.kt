package com.altatix.scene.script.edit

import com.altatix.scene.script.SceneScript

/**
 * Remove a link, together with the flows along it.
 */
data class RemoveLink(val key: String) : ScriptEdit {
    override fun applyTo(script: SceneScript): SceneScript {
        // An unknown key throws IllegalArgumentException.
        require(script.links.any { it.key() == key }) { "there is no link $key" }
        val cleared = script.copy(links = script.links.filter { it.key() != key })
        // Flows along the link are dropped by the same key.
        return cleared.withoutFlowsAlong(setOf(key))
    }
}
