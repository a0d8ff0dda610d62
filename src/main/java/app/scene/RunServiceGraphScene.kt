package app.scene

import com.altatix.scene.model.Scene
import com.altatix.scene.services.ServiceGraph
import com.altatix.scene.services.ServiceSource

/**
 * Renders a service graph as a scene.
 *
 * For "kubernetes" the graph is built from [labels]; otherwise it is parsed
 * from the single source file, with the first label value (or an empty
 * string).
 */
internal suspend fun runServiceGraphScene(
    title: String,
    labels: Map<String, String>,
    source: ServiceSource,
): Scene {
    val graph: ServiceGraph = when (title) {
        "kubernetes" -> ServiceGraphBuilder.buildGraph(labels)
        else -> {
            // Throws unless the source holds exactly one file, so a multi-file or empty source
            // fails here.
            val yaml = source.files.single()

            // An empty label map passes an empty string.
            ComposeYamlParser.parse(yaml, labels.values.firstOrNull().orEmpty())
        }
    }

    return ServiceSceneBuilder.buildScene(graph)
}
