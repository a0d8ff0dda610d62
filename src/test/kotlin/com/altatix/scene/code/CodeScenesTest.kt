/*
 * Checks ImpactScenes and TourScenes as plain functions of a response and a CodeFiles map. The map
 * holds two files on the code map and the calls into A.kt, and no manager is involved.
 */
package com.altatix.scene.code

import com.altatix.client.response.ImpactFile
import com.altatix.client.response.ImpactResponse
import com.altatix.client.response.MapTourResponse
import com.altatix.client.response.MapTourResponse.TourStep
import com.altatix.scene.SceneException
import com.altatix.scene.source.CodeFiles
import com.altatix.scene.source.FileCall
import com.altatix.scene.source.FileFacts
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CodeScenesTest {
    /**
     * A.kt and B.kt are the only files on the map; test/ATest.kt appears only as a caller. B.kt
     * calls A.kt three times.
     */
    private val code = CodeFiles(
        listOf(FileFacts("src/A.kt", "app", "core", "code", 10), FileFacts("src/B.kt", "app", "web", "code", 200)),
        listOf(FileCall("src/B.kt", "src/A.kt", 3), FileCall("test/ATest.kt", "src/A.kt", 1)),
    )

    @Test
    fun `each file stands in the ring of its level, and tests after them`() {
        // The affected list holds a level-7 file and a repeat of the changed A.kt. The tests also
        // name src/B.kt, which is already affected.
        val impact = ImpactResponse(
            "Fix totals",
            changed = listOf(ImpactFile("src/A.kt", 0, listOf("total"))),
            affected = listOf(ImpactFile("src/B.kt", 1, via = "total"), ImpactFile("src/C.kt", 7), ImpactFile("src/A.kt", 2)),
            tests = listOf("test/ATest.kt", "src/B.kt"),
        )
        val scene = ImpactScenes.scene(impact, code)
        // Rings appear only for levels that hold files. C.kt at level 7 lands in "Three calls
        // away", so deeper levels count as the third ring.
        assertEquals(
            listOf("What changed", "One call away", "Three calls away", "Tests that reach it", "How far it goes"),
            scene.steps.map { it.title },
        )
        // The tests ring keeps only test/ATest.kt; src/B.kt, already in ring one, does not appear
        // again.
        assertEquals(listOf(listOf("src/A.kt"), listOf("src/B.kt"), listOf("src/C.kt"), listOf("test/ATest.kt")), scene.steps.dropLast(1).map { it.focus })
        assertEquals(listOf("A.kt: total", "B.kt (via total)"), scene.steps.take(2).map { it.body.single() })
        // The tones follow each file's role: changed is orange, the first ring yellow, farther
        // rings muted and tests green.
        assertEquals(listOf("orange", "yellow", "muted", "green"), scene.blocks.map { it.tone })
        // l0 is the link from B.kt to A.kt, played when ring one appears.
        assertEquals(listOf("l0"), scene.steps[1].flows.map { it.link })
        // The repeat of the changed A.kt is not counted among the files reached.
        assertEquals("1 changed files reach 2 more within three calls, and 1 tests.", scene.steps.last().body.first())
        // A change that changes no files is refused with 422.
        assertEquals(422, assertThrows<SceneException> { ImpactScenes.scene(impact.copy(changed = emptyList()), code) }.status)
    }

    @Test
    fun `tour stops keep only files on the map`() {
        val tour = MapTourResponse(
            listOf(TourStep("Start", "Where it begins", listOf("src/A.kt", "gone.kt")), TourStep("Old", "", listOf("gone.kt")), TourStep("Web", "", listOf("src/B.kt"))),
        )
        // gone.kt is off the map, so it is dropped from the first stop, and the "Old" stop, which
        // names only gone.kt, is dropped whole.
        val scene = TourScenes.scene(tour, code)
        assertEquals(listOf("src/A.kt", "src/B.kt"), scene.blocks.map { it.id })
        assertEquals("1 stops name files no longer on the map, so they are left out.", scene.steps.last().callout?.text)
        // With an empty map nothing can be checked, so every named file is kept.
        assertEquals(listOf("src/A.kt", "gone.kt", "src/B.kt"), TourScenes.scene(tour, CodeFiles(emptyList(), emptyList())).blocks.map { it.id })
        // If every stop names only files off the map, nothing is left to play and the scene is
        // refused.
        assertThrows<SceneException> { TourScenes.scene(tour.copy(steps = listOf(tour.steps[1])), code) }
    }
}
