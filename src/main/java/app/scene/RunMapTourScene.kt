package app.scene

import com.altatix.client.response.MapTourResponse
import com.altatix.scene.model.Scene
import com.altatix.scene.source.CodeFiles

/**
 * Renders a map tour over the given code files as a [Scene].
 */
internal suspend fun runMapTourScene(
    response: MapTourResponse,
    files: CodeFiles,
): Scene = TourSceneBuilder.buildScene(response, files)
