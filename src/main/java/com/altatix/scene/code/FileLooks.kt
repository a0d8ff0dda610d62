package com.altatix.scene.code

import com.altatix.diagram.DiagramSource
import com.altatix.scene.look.BlockLook
import com.altatix.scene.model.BlockShape
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.source.FileFacts

/** Deterministic looks for one file, chosen by file kind, layer, and
 * size.
 *
 * Use one set so a whole scene keeps one language for its layers. */
internal class FileLooks {
    private val tones = LinkedHashMap<String, String>()

    /** SHAPE speaks the file's KIND, TONE its LAYER, HEIGHT its SIZE. */
    fun look(file: FileFacts?): BlockLook {
        val category = file?.category ?: ""
        val path = file?.path ?: ""
        // Tests are checked first, so a test file that ends in .sql or has category "config" still
        // gets the test slab.
        if (category == "test" || TEST.containsMatchIn(path)) {
            return BlockLook(BlockShape.SLAB, "green", "guard", 1)
        }
        if (category in setOf("config", "build", "docs")) {
            return BlockLook(BlockShape.SLAB, "muted", "value", 1)
        }
        if (path.endsWith(".sql") || category == "data") {
            return BlockLook(BlockShape.CYLINDER, "green", "table", 2)
        }
        // Layers get tones in the order they are first seen, so one instance always gives a layer
        // the same tone, and a seventh layer reuses the first color. Files with no layer all share
        // one tone.
        val tone = tones.getOrPut(file?.layer ?: "") {
            PALETTE[tones.size % PALETTE.size]
        }
        return BlockLook(BlockShape.BOX, tone, "class", height(file?.lines ?: 0))
    }

    /** The block for one file: its name, its layer, and the given
     * detail. */
    fun block(path: String, file: FileFacts?, detail: String): ScriptBlock {
        val name = path.substringAfterLast('/')
        val kind = file?.layer?.takeIf { it.isNotBlank() } ?: "file"
        return ScriptBlock(
            path,
            name,
            kind,
            detail,
            source = DiagramSource(path, 1),
        )
    }

    /**
     * For example, 150 lines give height 1, 151 give 2 and 601 give 3. A missing file counts as 0
     * lines.
     */
    private fun height(lines: Int): Int = when {
        lines > 600 -> 3
        lines > 150 -> 2
        else -> 1
    }

    private companion object {
        // Layer colors, handed out in order and reused once they run out.
        val PALETTE = listOf("blue", "purple", "orange", "yellow", "pink", "red")

        val TEST = Regex("(^|/)(test|tests|__tests__|spec)/|\\.(test|spec)\\.|Test\\.(kt|java)\$")
    }
}
