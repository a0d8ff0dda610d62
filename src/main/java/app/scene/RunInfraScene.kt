package app.scene

import com.altatix.client.response.InfraDiagram
import com.altatix.scene.model.Scene

/**
 * Renders the infrastructure diagram as a [Scene].
 */
internal suspend fun runInfraScene(diagram: InfraDiagram): Scene =
    TerraformDiagramBuilder.toScene(diagram)
