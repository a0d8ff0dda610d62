package app.scene

import com.altatix.client.response.ImpactResponse
import com.altatix.scene.model.Scene
import com.altatix.scene.source.CodeFiles

/**
 * Renders an impact response as a [Scene].
 */
internal suspend fun runImpactScene(
    response: ImpactResponse,
    files: CodeFiles,
): Scene = ImpactSceneBuilder.buildScene(response, files)
