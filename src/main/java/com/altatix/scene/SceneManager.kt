package com.altatix.scene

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
import com.altatix.scene.trace.TraceScenes
import com.altatix.scene.trace.TraceTally
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Entry point into the scene library. Every call is `suspend` because the scene is built
 * off the calling thread; always call it from a coroutine.
 */
object SceneManager {

    /**
     * Draws the file that contains a function, built through [FunctionRelays]. [source] is
     * the file's text.
     */
    suspend fun function(
        diagram: ActivityDiagram,
        source: String,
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
        source: String,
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
}
