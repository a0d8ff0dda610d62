package app.scene

import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.response.SequenceDiagram
import com.altatix.client.response.SequenceLane
import com.altatix.client.response.SequenceMessage
import com.altatix.scene.evidence.EvidenceRequest
import com.altatix.scene.evidence.LinkEvidence
import com.altatix.scene.function.FunctionEvidence
import com.altatix.scene.history.HistoryPeriod
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneScript
import com.altatix.scene.services.ServiceSource
import com.altatix.scene.source.CodeFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Builds scenes from the diagrams, symbols and source text that the analysis client returns. */
class SceneBuilder(private val sceneSource: AnalysisClient) {

  /** Load an infrastructure scene for a Terraform root module. */
  suspend fun getTerraformScene(path: String): Scene {
    // An empty path is reported as the folder root.
    val diagram =
      sceneSource.fetchInfraDiagram(path)
        ?: throw StatusException(
          404,
          "There is no Terraform root module at ${path.ifEmpty { "the folder root" }}.",
        )
    return withContext(Dispatchers.Default) { buildTerraformScene(diagram) }
  }

  /** Load a structured code walk. */
  suspend fun getWalkScene(request: WalkEvalRequest): Scene {
    val code =
      sceneSource.fetchActivityDiagram(request.symbolId)
        ?: throw StatusException(404, "That function is not in the index.")
    // Both the activity diagram and the walk evaluation must exist, and a miss on either gives the
    // same 404.
    val flow =
      sceneSource.evaluateWalk(request) ?: throw StatusException(404, "That function is not in the index.")
    return withContext(Dispatchers.Default) { buildWalkScene(code, flow) }
  }

  /** Load a source explanation. */
  suspend fun getFunctionScene(path: String): Scene {
    // The destructuring follows FunctionEvidence's component order, which matches the constructor
    // arguments at the end of loadFunctionEvidence, so reordering that class would silently swap
    // values here and in getFunctionScript.
    val (code, source, symbols, symbolsByName, kindById) = loadFunctionEvidence(path)
    return withContext(Dispatchers.Default) { buildFunctionScene(code, source, symbols, symbolsByName, kindById) }
  }

  /** Load the source-matched steps for a function explanation. */
  suspend fun getFunctionScript(path: String): SceneScript {
    val (code, source, symbols, symbolsByName, kindById) = loadFunctionEvidence(path)
    return withContext(Dispatchers.Default) {
      buildFunctionScript(code, source, symbols, symbolsByName, kindById)
    }
  }

  /**
   * Gathers the activity diagram, the source text, the function's symbols, the symbol of each callee
   * and the kind of every symbol in the files involved.
   */
  private suspend fun loadFunctionEvidence(path: String): FunctionEvidence {
    val code =
      sceneSource.fetchActivityDiagram(path) ?: throw StatusException(404, "That function is not in the index.")
    // Bind each distinct callee to the symbol looked up for it; callees without one are left out.
    val calleesByName =
      code.nodes
        .mapNotNull { it.callee }
        .distinct()
        .mapNotNull { name -> sceneSource.lookupSymbol(name)?.let { name to it } }
        .toMap()
    val allSymbols = sceneSource.fetchSymbols(path)
    // This covers the function's own symbols, each resolved callee and the diagram's file. Each
    // file is searched once; if two searches return the same id, the later kind wins.
    val allFiles = (allSymbols + calleesByName.values).map { it.file } + code.file
    val allKnown =
      allFiles.distinct()
        .flatMap { home -> sceneSource.searchSymbols(home) }
        .associate { it.id to it.kind }
    val source = sceneSource.lookupText(code.file)
    return FunctionEvidence(code, source, allSymbols, calleesByName, allKnown)
  }

  /** Load the recorded Map tour. */
  suspend fun getMapTourScene(): Scene {
    val tour =
      sceneSource.fetchMapTour()
        ?: throw StatusException(404, "The code map has no tour yet: open a folder and let it index.")
    val names = sceneSource.fetchCodeFiles() ?: EMPTY_FILES
    return withContext(Dispatchers.Default) { buildMapTourScene(tour, names) }
  }

  /** Load a change impact explanation. */
  suspend fun getImpactScene(folder: String, file: String, symbol: String): Scene {
    val change =
      sceneSource.fetchImpact(folder, file, symbol) ?: throw StatusException(404, "That function is not in the index.")
    val names = sceneSource.fetchCodeFiles() ?: EMPTY_FILES
    return withContext(Dispatchers.Default) { buildImpactScene(change, names) }
  }

  /** Load a database journey. */
  suspend fun getSqlScene(path: String): Scene {
    val diagram =
      sceneSource.fetchDatabaseDiagram(path)
        ?: throw StatusException(404, "There is no SQL schema at ${path.ifEmpty { "the folder root" }}.")
    return withContext(Dispatchers.Default) { buildSqlScene(diagram) }
  }

  /** Load a git timeline. */
  suspend fun getTimelineScene(): Scene {
    val timeline =
      sceneSource.fetchTimeline() ?: throw StatusException(404, "This folder has no Git history to play.")
    // A found timeline with no weeks is reported as 422 rather than 404, and it stops here before
    // chunking, where each chunk's last week is read.
    if (timeline.weeks.isEmpty()) throw StatusException(422, "This branch has no commits to play yet.")
    // Each chunk of weeks gets the source names as of its last week.
    val periods =
      HistorySceneBuilder.chunkWeeks(timeline).map { chunk ->
        HistoryPeriod(chunk, sceneSource.fetchSourceNames(chunk.last().last) ?: emptyList())
      }
    val names = sceneSource.fetchCodeFiles() ?: EMPTY_FILES
    return withContext(Dispatchers.Default) { buildTimelineScene(timeline, periods, names) }
  }

  /** Load a trace replay. */
  suspend fun getRecordingScene(path: String): Scene {
    val recording =
      sceneSource.fetchRecording(path) ?: throw StatusException(404, "There is no recording $path.")
    val frames = sceneSource.fetchRecordingPages(path) ?: throw StatusException(404, "There is no recording $path.")
    // The trace is read first because its calls decide which sources to fetch.
    val toured = withContext(Dispatchers.Default) { readTrace(frames) }
    // Each distinct connection and source line pair is fetched once, and pairs with no recorded
    // source are left out of the map.
    val sources =
      toured.calls.keys
        .map { it.connection to it.source }
        .distinct()
        .mapNotNull { (connection, line) ->
          sceneSource.fetchRecordedSource(path, connection, line)?.let { (connection to line) to it }
        }
        .toMap()
    return withContext(Dispatchers.Default) { buildRecordingScene(recording, toured, sources, frames) }
  }

  /** List service sources: one per compose file, plus one set of Kubernetes manifests if any are found. */
  suspend fun listServiceSources(): List<ServiceSource> {
    val names = sceneSource.fetchNames()
    val compose =
      names.filter { it.substringAfterLast('/') in composeFileNames }
        .map { ServiceSource("compose:$it", it, listOf(it)) }
    // YAML alone cannot prove a deployment. The path narrows the candidate set; then the file text decides it.
    val kubernetes =
      names
        .filter { (it.endsWith(".yaml") || it.endsWith(".yml")) && it.substringAfterLast('/') !in composeFileNames && manifestPath.containsMatchIn(it) }
        .take(300)
        .filter { name -> sceneSource.lookupText(name)?.let(ServiceGraphBuilder::looksLikeManifest) == true }
        .takeIf { it.isNotEmpty() }
        ?.let { ServiceSource("kubernetes", "Kubernetes (${it.size} files)", it) }
    // There is at most one Kubernetes entry, always after every compose file. Only the first 300
    // path-matched YAML files are read, so matching files past that count are never considered.
    return compose + listOfNotNull(kubernetes)
  }

  /** Load the compose scene for a service source, with the text of each of its files. */
  suspend fun getComposeScene(path: String): Scene {
    // Service sources are listed again on every call, and path is matched against the source id,
    // such as "compose:<name>" or "kubernetes", not against a file name.
    val source =
      listServiceSources().firstOrNull { it.id == path }
        ?: throw StatusException(404, "There is no compose file or manifest set $path here.")
    // Files whose text cannot be looked up are dropped, so the scene is built from the files that
    // remain.
    val files = source.files.mapNotNull { name -> sceneSource.lookupText(name)?.let { name to it } }.toMap()
    return withContext(Dispatchers.Default) { buildComposeScene(path, files, source) }
  }

  /** Get the scene for a sequence diagram. */
  suspend fun getSequenceScene(diagram: SequenceDiagram): Scene {
    // Resolve the symbols the diagram's callers cite and the symbols of each lane's file.
    val lanes = diagram.lanes.associateBy { it.id }
    // Each caller id is looked up once, and ids with no symbol are dropped.
    val symbols =
      diagram.messages
        .asSequence()
        .filter { isRenderableMessage(lanes, it) }
        .map { it.callerId() }
        .distinct()
        .toList()
        .mapNotNull { sceneSource.lookupSymbol(it) }
    val symbolsByFile =
      diagram.lanes
        .mapNotNull { it.file }
        .distinct()
        .associateWith { sceneSource.searchSymbols(it) }
    // If two symbols share an id, the last one kept wins.
    val symbolById = symbols.associateBy { it.id }
    return withContext(Dispatchers.Default) { buildSequenceScene(diagram, symbolById, symbolsByFile) }
  }

  /** Resolve the link evidence for a request. */
  suspend fun getLinkEvidence(request: EvidenceRequest): List<LinkEvidence> =
    EvidenceLinker(sceneSource as SourceIndex).resolveEvidence(request)

  companion object {
    // These are exact, case-sensitive base names. The same names are also excluded from the
    // Kubernetes candidates.
    private val composeFileNames = setOf("compose.yaml", "compose.yml", "docker-compose.yaml", "docker-compose.yml")

    /** A deploy-shaped directory rather than any directory anywhere. */
    private val manifestPath =
      Regex("(^|/)(k8s|kube|kubernetes|manifests?|deploy|deployments?|helm|charts|infra|ops)/")

    /** Keeps messages that have a source line and a caller id, and that no lane resolves. */
    private fun isRenderableMessage(lanes: Map<String, SequenceLane>, message: SequenceMessage): Boolean =
      message.line > 0 &&
        message.callerId().isNotBlank() &&
        SequenceSceneBuilder.findLane(message, lanes) == null

    /** The caller id to look a symbol up by. */
    private fun SequenceMessage.callerId() = callerId

    // This is used when code files are unavailable, so map, impact and timeline scenes still
    // build, just without file names.
    private val EMPTY_FILES = CodeFiles(emptyList(), emptyList())
  }
}
