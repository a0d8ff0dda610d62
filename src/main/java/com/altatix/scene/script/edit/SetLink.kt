package com.altatix.scene.script.edit

import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptLink

/** Add, or redraw, a link: the link with the same key becomes exactly this one. */
data class SetLink(val link: ScriptLink) : ScriptEdit {
    override fun applyTo(script: SceneScript): SceneScript {
        val key = link.key()
        // Links match on key() alone; a new key is appended, and a known one is replaced where it
        // stands.
        val at = script.links.indexOfFirst { it.key() == key }
        val links = if (at < 0) script.links + link
        else script.links.toMutableList().apply { this[at] = link }
        return script.copy(links = links)
    }
}
