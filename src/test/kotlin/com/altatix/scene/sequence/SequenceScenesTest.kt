/*
 * Checks SequenceScenes. sourceLane finds the lane whose file and line range hold a message,
 * trying the sender and, for a return, the receiver too. scene refuses a diagram that makes no
 * calls.
 */
package com.altatix.scene.sequence

import com.altatix.client.response.SequenceDiagram
import com.altatix.client.response.SequenceLane
import com.altatix.client.response.SequenceMessage
import com.altatix.scene.SceneException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SequenceScenesTest {
    private val lanes = listOf(
        SequenceLane("api", "Api", "entry", "", "src/Api.kt", 1, 20),
        SequenceLane("repo", "Repo", "class", "", "src/Repo.kt", 5, null),
    ).associateBy { it.id }

    /**
     * Every message has id m and text save, so only kind, ends, line and file vary.
     */
    private fun message(kind: String, from: String, to: String, line: Int, file: String?) =
        SequenceMessage("m", from, to, kind, "save", file = file, line = line)

    @Test
    fun `a message's lane is the sender whose lines hold it, or for a return the receiver too`() {
        assertEquals("api", SequenceScenes.sourceLane(message("call", "api", "repo", 12, "src/Api.kt"), lanes)?.id)
        assertEquals(null, SequenceScenes.sourceLane(message("call", "api", "repo", 25, "src/Api.kt"), lanes))
        assertEquals(null, SequenceScenes.sourceLane(message("call", "api", "repo", 12, "src/Other.kt"), lanes))
        // A lane with no end line spans its start line only.
        assertEquals("repo", SequenceScenes.sourceLane(message("return", "api", "repo", 5, "src/Repo.kt"), lanes)?.id)
        assertEquals(null, SequenceScenes.sourceLane(message("call", "repo", "api", 6, "src/Repo.kt"), lanes))
    }

    @Test
    fun `a flow of nothing but returns is refused`() {
        val diagram = SequenceDiagram("save", "", "index", lanes.values.toList(), listOf(message("return", "repo", "api", 6, null)))
        assertEquals(
            422 to "save makes no calls to play.",
            assertThrows<SceneException> { SequenceScenes.scene(diagram) }.let { it.status to it.message },
        )
    }
}
