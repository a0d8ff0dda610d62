package com.altatix.scene.script.edit

import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock

/** Add, or redraw, a block: the block with its id becomes exactly this one. */
data class SetBlock(val block: ScriptBlock) : ScriptEdit {
    override fun applyTo(script: SceneScript): SceneScript {
        require(block.id.isNotBlank()) { "the block has no id" }
        val at = script.blocks.indexOfFirst { it.id == block.id }
        // A new id is appended at the end; an existing one keeps its place in the list.
        val blocks = if (at < 0) script.blocks + block
        else script.blocks.toMutableList().apply { this[at] = block }
        return script.copy(blocks = blocks)
    }
}
