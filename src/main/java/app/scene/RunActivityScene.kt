package app.scene

import com.altatix.client.response.ActivityDiagram
import com.altatix.scene.model.Scene
import com.altatix.scene.source.CodeSymbol

/**
 * Turns an activity diagram plus the code symbols it references into a
 * [Scene].
 */
internal suspend fun runActivityScene(
    diagram: ActivityDiagram,
    title: String,
    symbols: List<CodeSymbol>,
    symbolMap: Map<String, CodeSymbol>,
    labels: Map<String, String>,
): Scene = FunctionSceneBuilder.buildScene(diagram, title, symbols, symbolMap, labels)
