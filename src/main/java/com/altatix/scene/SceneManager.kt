package com.altatix.scene

import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.response.ActivityDiagram
import com.altatix.client.response.DatabaseDiagram
import com.altatix.client.response.ImpactResponse
import com.altatix.client.response.InfraDiagram
import com.altatix.client.response.MapTourResponse
import com.altatix.client.response.RecordedSourceResponse
import com.altatix.client.response.RecordingResponse
import com.altatix.client.response.SequenceDiagram
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.WalkEvaluation
import com.altatix.client.timeline.TimelineResponse
import com.altatix.scene.code.ImpactScenes
import com.altatix.scene.code.TourScenes
import com.altatix.scene.evidence.EvidenceRequest
import com.altatix.scene.evidence.LinkEvidence
import com.altatix.scene.evidence.LinkVerifier
import com.altatix.scene.function.FunctionEvidence
import com.altatix.scene.function.FunctionRelays
import com.altatix.scene.history.HistoryPeriod
import com.altatix.scene.history.HistoryScenes
import com.altatix.scene.infra.InfraScenes
import com.altatix.scene.model.Scene
import com.altatix.scene.run.RunScenes
import com.altatix.scene.schema.SchemaScenes
import com.altatix.scene.script.SceneScript
import com.altatix.scene.sequence.SequenceScenes
import com.altatix.scene.services.ComposeReader
import com.altatix.scene.services.KubernetesReader
import com.altatix.scene.services.ServiceScenes
import com.altatix.scene.services.ServiceSource
import com.altatix.scene.source.CodeFiles
import com.altatix.scene.source.CodeSymbol
import com.altatix.scene.source.RecordingPages
import com.altatix.scene.source.SceneSources
import com.altatix.scene.trace.TraceScenes
import com.altatix.scene.trace.TraceTally
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Build ready-to-draw scenes for the view. Each method does the lookups a visual can need
 * and composes the model; the view only draws what it gets.
 */
class SceneManager(private val sources: SceneSources) {

    /** The Terraform graph as a board. Throws 404 when there is no root module. */
    suspend fun infrastructure(root: String): Scene {
        val diagram = sources.infra(root) ?: throw SceneException(
            404,
            "There is no Terraform root module at ${root.ifEmpty { "the folder root" }}.",
        )
        return withContext(Dispatchers.Default) { infrastructure(diagram) }
    }

    /** One function's walk: its activity diagram and the evaluation the request asks for. */
    suspend fun run(request: WalkEvalRequest): Scene {
        val diagram = sources.activity(request.symbolId)
            ?: throw SceneException(404, "That function is not in the index.")
        val evaluation = sources.evaluate(request)
            ?: throw SceneException(404, "That function is not in the index.")
        return withContext(Dispatchers.Default) { run(diagram, evaluation) }
    }

    /** One function as its actual code, the calls into and out of it, and the kinds of the declarations around them. */
    suspend fun function(symbolId: String): Scene {
        val (diagram, source, callers, callees, kinds) = functionEvidence(symbolId)
        return withContext(Dispatchers.Default) {
            function(diagram, source, callers, callees, kinds)
        }
    }

    /** The same reading as [function], shaped as a scene script. */
    suspend fun functionScript(symbolId: String): SceneScript? {
        val (diagram, source, callers, callees, kinds) = functionEvidence(symbolId)
        return withContext(Dispatchers.Default) {
            functionScript(diagram, source, callers, callees, kinds)
        }
    }

    /** Everything one function reading needs, looked up once for every door into it. */
    private suspend fun functionEvidence(symbolId: String): FunctionEvidence {
        val diagram = sources.activity(symbolId)
            ?: throw SceneException(404, "That function is not in the index.")
        val callees = diagram.nodes
            .mapNotNull { it.callee }
            .distinct()
            .mapNotNull { id -> sources.symbol(id)?.let { id to it } }
            .toMap()
        val callers = sources.callers(symbolId)
        // The function's own file is added so its declarations are always present. distinct avoids
        // reading a shared file twice.
        val files = (callers + callees.values).map { it.file } + diagram.file
        val kinds = files
            .distinct()
            .flatMap { sources.declarations(it) }
            .associate { it.id to it.kind }
        val source = sources.read(diagram.file)
        return FunctionEvidence(diagram, source, callers, callees, kinds)
    }

    /** Working through an unfamiliar codebase, stop by stop. */
    suspend fun tour(): Scene {
        val tour = sources.tour()
            ?: throw SceneException(404, "The code map has no tour yet: open a folder and let it index.")
        // An index without file facts still draws the tour, with no files.
        val files = sources.files() ?: NO_FILES
        return withContext(Dispatchers.Default) { tour(tour, files) }
    }

    /** What a change moves, drawn as the functions it lands on. */
    suspend fun impact(base: String?, head: String?, symbol: String?): Scene {
        val diff = sources.impact(base, head, symbol)
            ?: throw SceneException(404, "That function is not in the index.")
        val files = sources.files() ?: NO_FILES
        return withContext(Dispatchers.Default) { impact(diff, files) }
    }

    /** The database as a board of its tables. */
    suspend fun schema(root: String): Scene {
        val diagram = sources.schema(root) ?: throw SceneException(
            404,
            "There is no SQL schema at ${root.ifEmpty { "the folder root" }}.",
        )
        return withContext(Dispatchers.Default) { schema(diagram) }
    }

    /**
     * The project aging, period by period. Each period carries the file tree as of its last week.
     */
    suspend fun history(): Scene {
        val timeline = sources.timeline()
            ?: throw SceneException(404, "This folder has no Git history to play.")
        // A timeline with no weeks is a 422, not a 404, because the history exists but has nothing
        // to play.
        if (timeline.weeks.isEmpty()) {
            throw SceneException(422, "This branch has no commits to play yet.")
        }
        val periods = HistoryScenes.periods(timeline).map { periodWeeks ->
            val tree = sources.tree(periodWeeks.last().last) ?: emptyList()
            HistoryPeriod(periodWeeks, tree)
        }
        val files = sources.files() ?: NO_FILES
        return withContext(Dispatchers.Default) { history(timeline, periods, files) }
    }

    /** The captured session as a scene, with the recorded source of every probe it hit. */
    suspend fun trace(id: String): Scene {
        val recording = sources.recording(id)
            ?: throw SceneException(404, "There is no recording $id.")
        // Both the recording and its pages must exist, and either one missing gives the same 404.
        val pages = sources.recordingPages(id)
            ?: throw SceneException(404, "There is no recording $id.")
        // Only the pure tallying and composing run on Dispatchers.Default. The source lookups stay
        // on the caller's context.
        val tally = withContext(Dispatchers.Default) { tallyTrace(pages) }
        // One fetch per distinct connection and source the tally saw; missing ones are left out.
        val recorded = tally.calls.keys
            .map { it.connection to it.source }
            .distinct()
            .mapNotNull { (connection, source) ->
                sources.recordedSource(id, connection, source)?.let { (connection to source) to it }
            }
            .toMap()
        return withContext(Dispatchers.Default) { trace(recording, tally, recorded, pages) }
    }

    /**
     * Where the folder declares its deployments: compose files by name, Kubernetes manifests
     * among the YAML files under the directories that usually hold them.
     */
    suspend fun serviceSources(): List<ServiceSource> {
        val paths = sources.workspaceFiles()
        val compose = paths
            .filter { it.substringAfterLast('/') in COMPOSE }
            .map { ServiceSource("compose:$it", it, listOf(it)) }
        val manifests = paths
            .filter {
                (it.endsWith(".yaml") || it.endsWith(".yml")) &&
                    it.substringAfterLast('/') !in COMPOSE &&
                    it.contains(MANIFEST_DIRS)
            }
            .take(MOST_MANIFESTS)
            .filter { path -> sources.read(path)?.let(KubernetesReader::isManifest) == true }
        // With no manifests there is no Kubernetes entry, rather than an empty one.
        val kubernetes = manifests.takeIf { it.isNotEmpty() }
            ?.let { ServiceSource("kubernetes", "Kubernetes (${it.size} files)", it) }
        return compose + listOfNotNull(kubernetes)
    }

    /** The declared services and the calls between them, from one source the view picked. */
    suspend fun services(id: String): Scene {
        // The source list is rebuilt here, so a services call reads the candidate YAML files
        // again.
        val source = serviceSources().firstOrNull { it.id == id }
            ?: throw SceneException(404, "There is no compose file or manifest set $id here.")
        // Files that cannot be read are dropped, and the scene is built from the rest.
        val texts = source.files.mapNotNull { path -> sources.read(path)?.let { path to it } }.toMap()
        return withContext(Dispatchers.Default) { services(id, texts, source) }
    }

    /**
     * Every call on the captured flow, with the method that made it and the outline of each
     * lane's file. A call whose caller is already on a lane needs no lookup; the rest are
     * looked up one id at a time.
     */
    suspend fun sequence(diagram: SequenceDiagram): Scene {
        val lanes = diagram.lanes.associateBy { it.id }
        val missing = diagram.messages
            .asSequence()
            .filter { it.line > 0 && it.callerId.isNotBlank() && SequenceScenes.sourceLane(it, lanes) == null }
            .map { it.callerId }
            .distinct()
            .toList()
        // Callers the index does not know are left out.
        val methods = missing.mapNotNull { sources.symbol(it) }.associateBy { it.id }
        val files = diagram.lanes.mapNotNull { it.file }.distinct()
        val outlines = files.associateWith { sources.declarations(it) }
        return withContext(Dispatchers.Default) { sequence(diagram, methods, outlines) }
    }

    /** The links the request names, checked against the call graph. */
    suspend fun evidence(request: EvidenceRequest): List<LinkEvidence> {
        return LinkVerifier(sources).verify(request)
    }

    companion object {
        const val BOARD_LIMIT = 4_000_000

        // Entry point into the scene library. Every call is `suspend` because the scene is built
        // off the calling thread; always call it from a coroutine.

        /**
         * Draws the file that contains a function, built through [FunctionRelays]. [source] is
         * the file's text.
         */
        suspend fun function(
            diagram: ActivityDiagram,
            source: String?,
            callers: List<CodeSymbol>,
            callees: Map<String, CodeSymbol>,
            kinds: Map<String, String>,
        ): Scene = withContext(Dispatchers.Default) {
            // Any exception from the builder is rethrown to the suspended caller by withContext, and
            // cancelling the caller's coroutine cancels this one too.
            FunctionRelays.scene(diagram, source, callers, callees, kinds)
        }

        /**
         * Builds the script for the same function view as [function], through [FunctionRelays].
         * [source] is the file's text.
         */
        suspend fun functionScript(
            diagram: ActivityDiagram,
            source: String?,
            callers: List<CodeSymbol>,
            callees: Map<String, CodeSymbol>,
            kinds: Map<String, String>,
        ): SceneScript = withContext(Dispatchers.Default) {
            // Takes the same five arguments in the same order as function, so the script and the scene
            // describe one view; a parameter added to one should be added to the other.
            FunctionRelays.script(diagram, source, callers, callees, kinds)
        }

        /** Draws the file's change history over [periods], built through [HistoryScenes]. */
        suspend fun history(
            timeline: TimelineResponse,
            periods: List<HistoryPeriod>,
            code: CodeFiles,
        ): Scene = withContext(Dispatchers.Default) {
            HistoryScenes.scene(timeline, periods, code)
        }

        /** Draws an impact result, built through [ImpactScenes]. */
        suspend fun impact(impact: ImpactResponse, code: CodeFiles): Scene =
            withContext(Dispatchers.Default) {
                ImpactScenes.scene(impact, code)
            }

        /** Draws the infrastructure diagram, built through [InfraScenes]. */
        suspend fun infrastructure(diagram: InfraDiagram): Scene =
            withContext(Dispatchers.Default) {
                InfraScenes.scene(diagram)
            }

        /** Draws one evaluated run over the activity diagram, built through [RunScenes]. */
        suspend fun run(diagram: ActivityDiagram, evaluation: WalkEvaluation): Scene =
            withContext(Dispatchers.Default) {
                RunScenes.scene(diagram, evaluation)
            }

        /** Draws the database diagram, built through [SchemaScenes]. */
        suspend fun schema(diagram: DatabaseDiagram): Scene =
            withContext(Dispatchers.Default) {
                SchemaScenes.scene(diagram)
            }

        /** Draws a sequence diagram, built through [SequenceScenes]. */
        suspend fun sequence(
            diagram: SequenceDiagram,
            methods: Map<String, CodeSymbol>,
            outlines: Map<String, List<SymbolResponse>>,
        ): Scene = withContext(Dispatchers.Default) {
            SequenceScenes.scene(diagram, methods, outlines)
        }

        /**
         * Draws a project's services, built through [ServiceScenes]. A "kubernetes" [id] reads
         * every text; anything else reads the source's single Compose file with the first text,
         * or an empty one.
         */
        suspend fun services(
            id: String,
            texts: Map<String, String>,
            source: ServiceSource,
        ): Scene = withContext(Dispatchers.Default) {
            // The match on "kubernetes" is exact and case-sensitive; any other id, including a
            // differently cased one, takes the Compose branch. That branch calls single() on
            // source.files, so it throws unless the source holds exactly one file. With an empty texts
            // map it reads the empty string, and with several texts only the first in the map's
            // iteration order is read.
            val graph = if (id == "kubernetes") KubernetesReader.read(texts)
            else ComposeReader.read(source.files.single(), texts.values.firstOrNull().orEmpty())
            ServiceScenes.scene(graph)
        }

        /** Draws the map tour, built through [TourScenes]. */
        suspend fun tour(tour: MapTourResponse, code: CodeFiles): Scene =
            withContext(Dispatchers.Default) {
                TourScenes.scene(tour, code)
            }

        /**
         * Draws one recording as a trace, built through [TraceScenes], marking whether the
         * recording's pages stopped early.
         */
        suspend fun trace(
            recording: RecordingResponse,
            tally: TraceTally,
            recorded: Map<Pair<String, Int>, RecordedSourceResponse>,
            pages: RecordingPages,
        ): Scene = withContext(Dispatchers.Default) {
            // Only the stoppedEarly flag of pages reaches the scene builder; nothing else in
            // RecordingPages affects the result.
            TraceScenes.scene(recording, tally, recorded, pages.stoppedEarly)
        }

        // Stands in when the index has no file facts.
        private val NO_FILES = CodeFiles(emptyList(), emptyList())

        // Directories where projects usually keep their deployment manifests.
        private val MANIFEST_DIRS = Regex("(^|/)(k8s|kube|kubernetes|manifests?|deploy|deployments?|helm|charts|infra|ops)/")

        // Caps how many YAML files are read while looking for manifests.
        private const val MOST_MANIFESTS = 300

        // File names that mark a compose file.
        private val COMPOSE = setOf(
            "compose.yaml", "compose.yml", "docker-compose.yaml", "docker-compose.yml",
        )
    }
}
