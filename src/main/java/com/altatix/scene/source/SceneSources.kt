package com.altatix.scene.source

import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.response.ActivityDiagram
import com.altatix.client.response.DatabaseDiagram
import com.altatix.client.response.ImpactResponse
import com.altatix.client.response.InfraDiagram
import com.altatix.client.response.MapTourResponse
import com.altatix.client.response.RecordedSourceResponse
import com.altatix.client.response.RecordingResponse
import com.altatix.client.response.WalkEvaluation
import com.altatix.client.timeline.TimelineResponse

/**
 * The data behind Scene. No method here is required: each has a default, and returns `null`
 * (or an empty list) when the source has no data.
 */
interface SceneSources : CallGraph {
    /** `null` unless the source overrides it. */
    suspend fun infra(root: String): InfraDiagram? = null

    /** `null` unless the source overrides it. */
    suspend fun activity(symbolId: String): ActivityDiagram? = null

    /** `null` unless the source overrides it. */
    suspend fun evaluate(request: WalkEvalRequest): WalkEvaluation? = null

    /** `null` unless the source overrides it. */
    suspend fun tour(): MapTourResponse? = null

    /** `null` unless the source overrides it. */
    suspend fun impact(
        base: String?,
        head: String?,
        symbol: String?,
    ): ImpactResponse? = null

    /** `null` unless the source overrides it. */
    suspend fun files(): CodeFiles? = null

    /** `null` unless the source overrides it. */
    suspend fun schema(root: String): DatabaseDiagram? = null

    /** `null` unless the source overrides it. */
    suspend fun timeline(): TimelineResponse? = null

    /** One call tree, by [index]. */
    suspend fun tree(index: Int): List<String>? = null

    /** One recording, by [id]. */
    suspend fun recording(id: String): RecordingResponse? = null

    /**
     * This recording's captured pages. `null` when the source cannot answer.
     */
    suspend fun recordingPages(id: String): RecordingPages? = null

    /**
     * The recorded source for one probe source of a recording. `null` when the source cannot answer.
     */
    suspend fun recordedSource(
        id: String,
        connection: String,
        source: Int,
    ): RecordedSourceResponse? = null

    /** Every call site of [symbolId]. */
    suspend fun callers(symbolId: String): List<CodeSymbol> = emptyList()

    /** The workspace file table. */
    suspend fun workspaceFiles(): List<String> = emptyList()

    /** One file's text, on demand. */
    suspend fun read(path: String): String? = null
}
