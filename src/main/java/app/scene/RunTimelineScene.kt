package app.scene

import com.altatix.client.timeline.TimelineResponse
import com.altatix.scene.history.HistoryPeriod
import com.altatix.scene.model.Scene
import com.altatix.scene.source.CodeFiles

/**
 * Renders the timeline and its history [periods] as a [Scene].
 */
internal suspend fun runTimelineScene(
    response: TimelineResponse,
    periods: List<HistoryPeriod>,
    files: CodeFiles,
): Scene = HistorySceneBuilder.buildScene(response, periods, files)
