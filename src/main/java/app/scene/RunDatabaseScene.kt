package app.scene

import com.altatix.client.response.DatabaseDiagram
import com.altatix.scene.model.Scene

/**
 * Renders the database diagram as a [Scene].
 */
internal suspend fun runDatabaseScene(diagram: DatabaseDiagram): Scene =
    SchemaSceneBuilder.buildScene(diagram)
