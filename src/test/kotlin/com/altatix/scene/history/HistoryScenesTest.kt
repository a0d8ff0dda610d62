/*
 * Tests how HistoryScenes splits a timeline's weeks into periods, places each file in an area and
 * plays the areas period by period. A scene is built from explicit periods, so the test chooses
 * which files each period holds.
 */
package com.altatix.scene.history

import com.altatix.client.timeline.TimelineResponse
import com.altatix.client.timeline.TimelineWeek
import com.altatix.scene.SceneException
import com.altatix.scene.source.CodeFiles
import com.altatix.scene.source.FileCall
import com.altatix.scene.source.FileFacts
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class HistoryScenesTest {
    /**
     * Week n has one commit and points at file-tree index n.
     */
    private fun weeks(n: Int) = List(n) { TimelineWeek("w$it", "e$it", 1, emptyList(), null, it) }

    @Test
    fun `the weeks split into at most eight runs of consecutive weeks`() {
        // 23 weeks make eight periods: seven of 3 and one of 2, since 7 × 3 + 2 = 23. Two weeks
        // make two periods of one week, and no weeks make no periods.
        assertEquals(List(7) { 3 } + 2, HistoryScenes.periods(TimelineResponse("main", 20, weeks(23))).map { it.size })
        assertEquals(listOf(1, 1), HistoryScenes.periods(TimelineResponse("main", 2, weeks(2))).map { it.size })
        assertEquals(emptyList<Any>(), HistoryScenes.periods(TimelineResponse("main", 0, emptyList())))
    }

    @Test
    fun `a file's area is its module, else the longest module above it, else two folders`() {
        // A file's own module wins over its path. Matching is by whole folders, so apps/webby
        // falls back to apps. With no module, the area is the first two folders, and a top-level
        // file has the area "".
        val code = CodeFiles(
            listOf(FileFacts("apps/web/own.kt", "shared", "", "", 1), FileFacts("apps/web/x.kt", "apps/web", "", "", 1), FileFacts("apps/y.kt", "apps", "", "", 1)),
            emptyList(),
        )
        assertEquals("shared", HistoryScenes.areaOf("apps/web/own.kt", code))
        assertEquals("apps/web", HistoryScenes.areaOf("apps/web/deep/z.kt", code))
        assertEquals("apps", HistoryScenes.areaOf("apps/webby/z.kt", code))
        assertEquals("src/main", HistoryScenes.areaOf("src/main/kotlin/A.kt", code))
        assertEquals("", HistoryScenes.areaOf("README.md", code))
    }

    @Test
    fun `areas appear, grow and go period by period`() {
        val timeline = TimelineResponse("main", 3, weeks(3))
        // A call from a file no period holds, such as one not yet committed, has no block to link.
        val code = CodeFiles(emptyList(), listOf(FileCall("scripts/Seed.kt", "a/x/1.kt", 1), FileCall("b/y/1.kt", "a/x/1.kt", 2)))
        val periods = listOf(
            HistoryPeriod(weeks(1), listOf("a/x/1.kt", "b/y/1.kt")),
            HistoryPeriod(weeks(1), List(6) { "a/x/$it.kt" } + "b/y/1.kt"),
            HistoryPeriod(weeks(1), List(6) { "a/x/$it.kt" }),
        )
        val scene = HistoryScenes.scene(timeline, periods, code)
        assertEquals(listOf("2 calls"), scene.links.map { it.label })
        val steps = scene.steps
        // Each area is named by its last folder.
        assertEquals(listOf("New: x, y."), steps[0].body.filter { it.startsWith("New") })
        // x grows from one file to six, and the grown area is the focus.
        assertEquals(listOf("Grew: x +5 files."), steps[1].body.filter { it.startsWith("Grew") })
        assertEquals(listOf("a/x"), steps[1].focus)
        assertEquals(listOf("Gone: y."), steps[2].body.filter { it.startsWith("Gone") })
        assertEquals(listOf("a/x"), steps[2].shown)
        // A period with no files is refused.
        assertThrows<SceneException> { HistoryScenes.scene(timeline, listOf(HistoryPeriod(weeks(1), emptyList())), code) }
    }
}
