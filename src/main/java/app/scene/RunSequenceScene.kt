package app.scene

import com.altatix.client.response.SequenceDiagram
import com.altatix.client.response.SymbolResponse
import com.altatix.scene.model.Scene
import com.altatix.scene.source.CodeSymbol

/**
 * Renders the sequence diagram, with its code symbols, as a [Scene].
 */
internal suspend fun runSequenceScene(
    diagram: SequenceDiagram,
    symbolMap: Map<String, CodeSymbol>,
    symbolsByName: Map<String, List<SymbolResponse>>,
): Scene = SequenceSceneBuilder.buildScene(diagram, symbolMap, symbolsByName)
