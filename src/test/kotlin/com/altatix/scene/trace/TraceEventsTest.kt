/*
 * Checks TraceEvents.tally and TraceScenes.scene. tally reads pages of recorded events into
 * per-probe counts of calls, time, unwinds and first appearance, plus caller-to-callee edges.
 * scene folds those probes into the functions of recorded sources and notes lost events. As traced
 * through these cases, each event is six numbers: kind, source, probe, invocation, parent
 * invocation and time. Invocations are matched only within one lane.
 */
package com.altatix.scene.trace

import com.altatix.client.response.RecordedSourceResponse
import com.altatix.client.response.RecordedSourceResponse.RecordedFunction
import com.altatix.client.response.RecordingResponse
import com.altatix.client.response.RecordingResponse.RecordingLoss
import com.altatix.client.response.RecordingResponse.RecordingTarget
import com.altatix.scene.SceneException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class TraceEventsTest {
    /**
     * The numbers are wrapped as one page holding one chunk on connection c, and lane sets the
     * lane they belong to.
     */
    private fun page(vararg events: Number, lane: Int = 1) =
        """{"chunks": [[0, {"connection": "c", "producer": "p", "generation": 1, "lane": $lane, "events": [${events.joinToString()}]}]]}"""

    private fun probe(source: Int, probe: Int) = ProbeKey("c", source, probe)

    @Test
    fun `an enter counts a call and joins its parent, a return closes it, a partial event is dropped`() {
        val tally = TraceEvents.tally(
            listOf(
                page(
                    1, 0, 0, 10, 0, 100,    // enter probe 0
                    0x101, 0, 1, 11, 10, 110, // enter probe 1 under 10; the kind is the low byte
                    4, 0, 1, 11, 0, 130,    // unwind 11
                    3, 0, 0, 10, 0, 200,    // return 10
                    3, 0, 0, 99, 0, 300,    // return of nothing open
                    8, 0, 2, 12, 0, 300,    // checkpoint: opens, not a call
                    7, 0, 5, 0, 0, 0,       // a gap of five events
                    1, 0, 3,                // partial
                ),
                // The same invocation id in another lane is another invocation.
                page(1, 0, 1, 20, 10, 5, lane = 2),
            ),
        )
        // Probe 1 counts two calls, one in each lane. The return of 99 closes nothing and counts
        // nothing.
        assertEquals(mapOf(probe(0, 0) to 1, probe(0, 1) to 2), tally.calls)
        // Probe 0 runs from 100 to its return at 200, a total of 100. Probe 1 runs from 110 to its
        // unwind at 130, a total of 20. The lane-2 call never closes, so it adds no time.
        assertEquals(mapOf(probe(0, 0) to 100.0, probe(0, 1) to 20.0), tally.time)
        // The lane-2 enter names parent 10, but 10 is open only in lane 1, so no second edge is
        // counted.
        assertEquals(mapOf((probe(0, 0) to probe(0, 1)) to 1), tally.edges)
        // firstSeen numbers probes by their first event, and it includes the checkpoint's probe 2
        // even though that probe counts no call.
        assertEquals(mapOf(probe(0, 0) to 0, probe(0, 1) to 1, probe(0, 2) to 2), tally.firstSeen)
        assertEquals(mapOf(probe(0, 1) to 1), tally.unwinds)
        // The gap event's third number, 5, is what missing counts.
        assertEquals(5L, tally.missing)
    }

    @Test
    fun `probes fold into their functions and lost events make the counts lower bounds`() {
        // Three enters form a chain, each under the previous one. The 0 to 1 edge folds inside
        // main, which leaves one link, from main to probe 2.
        val tally = TraceEvents.tally(listOf(page(1, 0, 0, 1, 0, 0, 1, 0, 1, 2, 1, 0, 1, 0, 2, 3, 2, 0)))
        // Probes 0 and 1 sit in function 0; probe 2 has no entry in the table.
        val sources = mapOf(("c" to 0) to RecordedSourceResponse("src/App.kt", listOf(RecordedFunction("main", 3, 9)), listOf(0, 0, 0, 0, 0, 0, 0, 0)))
        val recording = RecordingResponse(RecordingTarget("jvm", "app"), RecordingLoss(overflow = 2))
        // The overflow of 2 and stoppedEarly each add a clause to the closing callout.
        val scene = TraceScenes.scene(recording, tally, sources, stoppedEarly = true)
        assertEquals(listOf("main", "probe 2 of App.kt"), scene.blocks.map { it.label })
        assertEquals(listOf("observed"), scene.links.map { it.claim })
        assertEquals(
            "2 events were lost or pushed out of the recording; the recording was too long to read whole: counts are lower bounds.",
            scene.steps.last().callout?.text,
        )
        // Without a recorded source the detail has no path line to leave out.
        val unsourced = TraceScenes.scene(recording, TraceEvents.tally(listOf(page(1, 3, 4, 5, 0, 0, 3, 3, 4, 5, 0, 1_000_000))), sources, false)
        // Source 3 has no recorded source, so the label gives probe and source numbers. A return
        // 1,000,000 after its enter shows as 1.0 ms.
        assertEquals("probe 4 of source 3: ×1 calls, 1.0 ms in all", unsourced.steps.first().body.first())
        val empty = TraceEvents.tally(emptyList())
        // A tally with no events gives a 422.
        assertEquals(422, assertThrows<SceneException> { TraceScenes.scene(recording, empty, sources, false) }.status)
    }
}
