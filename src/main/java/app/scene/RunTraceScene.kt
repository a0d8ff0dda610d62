package app.scene

import com.altatix.client.response.RecordedSourceResponse
import com.altatix.client.response.RecordingResponse
import com.altatix.scene.model.Scene
import com.altatix.scene.source.RecordingPages
import com.altatix.scene.trace.TraceScenes
import com.altatix.scene.trace.TraceTally

/**
 * Renders a recording, its tally and recorded sources as a [Scene] via
 * [TraceScenes], noting whether the recording stopped early.
 */
internal suspend fun runTraceScene(
    response: RecordingResponse,
    tally: TraceTally,
    map: Map<Pair<String, Int>, RecordedSourceResponse>,
    pages: RecordingPages,
): Scene = TraceScenes.buildScene(
    response = response,
    tally = tally,
    map = map,
    stoppedEarly = pages.stoppedEarly,
)
