package app.scene

import com.altatix.diagram.DiagramSource
import com.altatix.scene.look.BlockLook
import com.altatix.scene.model.BlockShape
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.source.FileFacts

/** Block looks and script blocks for the files of a scene. */
class FileBlocks {
    /**
     * Colors go to layers in the order they are first seen, so one instance must color a whole
     * scene for its layer colors to stay consistent.
     */
    private val layerColors = mutableMapOf<String, String>()

    /** Test files are green slabs (the guard), config/build/docs are muted slabs (values),
     *  SQL/data files are green cylinders (tables), and everything else is a box colored by its
     *  layer, at a height that grows with the file's line count. */
    fun blockLookFor(facts: FileFacts?): BlockLook {
        val category = facts?.category ?: ""
        val path = facts?.path ?: ""
        return when {
            // Order matters: a test file ending in .sql becomes a guard slab, not a table.
            category == "test" || TEST_PATTERN.containsMatchIn(path) ->
                BlockLook(shape = BlockShape.SLAB, tone = "green", glyph = "guard", height = 1)
            category in setOf("config", "build", "docs") ->
                BlockLook(shape = BlockShape.SLAB, tone = "muted", glyph = "value", height = 1)
            path.endsWith(".sql") || category == "data" ->
                BlockLook(shape = BlockShape.CYLINDER, tone = "green", glyph = "table", height = 2)
            else -> {
                val layer = facts?.layer.orEmpty()
                // The first new layer gets blue and the seventh wraps back to blue; a missing
                // layer counts as the empty layer and takes a color too.
                val tone = layerColors.getOrPut(layer) { PALETTE[layerColors.size % PALETTE.size] }
                BlockLook(shape = BlockShape.BOX, tone = tone, glyph = "class",
                    height = tierForLines(facts?.lines ?: 0))
            }
        }
    }

    /**
     * A file of 150 lines is tier 1, 151 is tier 2, and 601 is tier 3; files without facts count
     * as 0 lines.
     */
    private fun tierForLines(lines: Int): Int = when {
        lines > 600 -> 3
        lines > 150 -> 2
        else -> 1
    }

    fun toScriptBlock(path: String, facts: FileFacts?, tip: String): ScriptBlock = ScriptBlock(
        id = path,
        label = path.substringAfterLast('/'),
        kind = facts?.layer?.takeIf { it.isNotBlank() } ?: "file",
        detail = tip,
        source = DiagramSource(path, 1),
    )

    companion object {
        private val PALETTE = listOf("blue", "purple", "orange", "yellow", "pink", "red")

        // Paths of test files: test folders, .test./.spec. names and *Test.kt / *Test.java.
        private val TEST_PATTERN = Regex("(^|/)(test|tests|__tests__|spec)/|\\.(test|spec)\\.|Test\\.(kt|java)$")
    }
}
