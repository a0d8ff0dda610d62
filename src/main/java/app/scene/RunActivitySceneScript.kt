package app.scene

import com.altatix.client.response.ActivityDiagram
import com.altatix.scene.script.SceneScript
import com.altatix.scene.source.CodeSymbol

/**
 * Like [runActivityScene], but returns the full [SceneScript] rather than a
 * baked [Scene](com.altatix.scene.model.Scene).
 */
internal suspend fun runActivitySceneScript(
    diagram: ActivityDiagram,
    title: String,
    symbols: List<CodeSymbol>,
    symbolMap: Map<String, CodeSymbol>,
    labels: Map<String, String>,
): SceneScript = FunctionSceneBuilder.buildScript(diagram, title, symbols, symbolMap, labels)
