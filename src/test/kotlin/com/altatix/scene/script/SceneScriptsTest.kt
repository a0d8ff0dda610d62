/*
 * Checks the round trip from a compiled scene back to a script through SceneScripts.of. The
 * rebuilt script keeps block tones and link ids, describes each step by what it adds when it can,
 * and compiles again to an equal scene.
 */
package com.altatix.scene.script

import com.altatix.scene.look.Looks
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SceneScriptsTest {
    private val compiler = SceneCompiler(Looks)

    @Test
    fun `a compiled scene turns back into a script that compiles again`() {
        val script = SceneScript(
            title = "Orders",
            blocks = listOf(ScriptBlock("a", "Api", "service", tone = "red"), ScriptBlock("b", "Store", "database")),
            links = listOf(ScriptLink("a", "b", "save", id = "save")),
            steps = listOf(
                ScriptStep("A", add = listOf("a")),
                ScriptStep("B", add = listOf("b"), flows = listOf(ScriptFlow("save", kind = "write"))),
                ScriptStep("Back", stage = listOf("b", "a"), tags = listOf(ScriptTag("a", "hot"))),
            ),
        )
        val scene = compiler.scene(script)
        val again = SceneScripts.of(scene, Looks)
        assertEquals("red", again.blocks[0].tone)
        assertEquals("save", again.links.single().id)
        // Step B added only b to a stage already holding a, so its rebuilt form adds b alone.
        assertEquals(listOf("b"), again.steps[1].add)
        // A reordered stage is told outright.
        assertEquals(listOf("b", "a"), again.steps[2].stage)
        // Whole-scene equality also covers the hot tag on a and the write flow.
        assertEquals(scene, compiler.scene(again))
    }
}
