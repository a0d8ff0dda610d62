// Stand-in for the caller's SceneSources. In the full program the view hands SceneManager sources
// that answer from a code-analysis index, which cannot be had here. This one answers from a folder:
// its files are read as they are, and every other member answers from the folder's index.json, one
// entry per member, keyed by its argument (see README.md). What the file does not hold answers
// null or empty, as the interface's defaults do.
package com.altatix.stubs

import com.altatix.client.Json
import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.response.ActivityDiagram
import com.altatix.client.response.DatabaseDiagram
import com.altatix.client.response.ImpactResponse
import com.altatix.client.response.InfraDiagram
import com.altatix.client.response.MapTourResponse
import com.altatix.client.response.RecordedSourceResponse
import com.altatix.client.response.RecordingResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.WalkEvaluation
import com.altatix.client.timeline.TimelineResponse
import com.altatix.scene.source.CodeCall
import com.altatix.scene.source.CodeFiles
import com.altatix.scene.source.CodeSymbol
import com.altatix.scene.source.RecordingPages
import com.altatix.scene.source.SceneSources
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText
import tools.jackson.core.type.TypeReference
import tools.jackson.databind.JsonNode

class FolderSources(private val folder: Path) : SceneSources {
    private val index: JsonNode by lazy {
        val file = folder.resolve("index.json")
        if (file.isRegularFile()) Json.mapper.readTree(file.readText()) else Json.mapper.createObjectNode()
    }

    /** The index's entry [name], under [key] when the member takes an argument, read as a [T]. */
    private inline fun <reified T> entry(name: String, key: String? = null): T? {
        val node = index.get(name)?.let { if (key == null) it else it.get(key) } ?: return null
        return Json.mapper.convertValue(node, object : TypeReference<T>() {})
    }

    override suspend fun infra(root: String) = entry<InfraDiagram>("infra", root)
    override suspend fun activity(symbolId: String) = entry<ActivityDiagram>("activity", symbolId)
    override suspend fun evaluate(request: WalkEvalRequest) = entry<WalkEvaluation>("evaluate", request.symbolId)
    override suspend fun tour() = entry<MapTourResponse>("tour")

    /** Keyed by the three arguments joined with spaces, a missing one as empty. */
    override suspend fun impact(base: String?, head: String?, symbol: String?) =
        entry<ImpactResponse>("impact", listOf(base, head, symbol).joinToString(" ") { it.orEmpty() })

    override suspend fun files() = entry<CodeFiles>("files")
    override suspend fun schema(root: String) = entry<DatabaseDiagram>("schema", root)
    override suspend fun timeline() = entry<TimelineResponse>("timeline")
    override suspend fun tree(index: Int) = entry<List<String>>("tree", index.toString())
    override suspend fun recording(id: String) = entry<RecordingResponse>("recording", id)
    override suspend fun recordingPages(id: String) = entry<RecordingPages>("recordingPages", id)

    /** Keyed by the three arguments joined with slashes. */
    override suspend fun recordedSource(id: String, connection: String, source: Int) =
        entry<RecordedSourceResponse>("recordedSource", "$id/$connection/$source")

    override suspend fun callers(symbolId: String) = entry<List<CodeSymbol>>("callers", symbolId).orEmpty()
    override suspend fun declarations(file: String) = entry<List<SymbolResponse>>("declarations", file).orEmpty()
    override suspend fun symbol(id: String) = entry<CodeSymbol>("symbol", id)
    override suspend fun calls(symbolId: String) = entry<List<CodeCall>>("calls", symbolId).orEmpty()

    /** The index lists the files that changed since it read them; these are the asked ones among them. */
    override suspend fun changed(files: Collection<String>) =
        entry<List<String>>("changed").orEmpty().filter { it in files }.toSet()

    override suspend fun workspaceFiles(): List<String> = Files.walk(folder).use { paths ->
        paths.filter { it.isRegularFile() }.map { folder.relativize(it).joinToString("/") }.sorted().toList()
    }

    override suspend fun read(path: String): String? =
        folder.resolve(path).takeIf { it.isRegularFile() }?.readText()
}
