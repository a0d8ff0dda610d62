/*
 * Turns a recording's per-probe tally into a compiled `Scene`. Probes are first folded into the
 * functions they sit in, and their counts, time, unwinds and first sightings are summed per
 * function. The 30 most called functions are kept and ordered by when they first ran. Those
 * functions become blocks with their own looks, the calls between them become links, and the
 * first-run order is cut into playback steps followed by a closing summary step. The script is
 * compiled like any written scene, and then every link is relabelled as observed.
 */
package com.altatix.scene.trace

import com.altatix.client.response.RecordedSourceResponse
import com.altatix.client.response.RecordingResponse
import com.altatix.diagram.DiagramSource
import com.altatix.scene.SceneException
import com.altatix.scene.look.BlockLook
import com.altatix.scene.look.OwnLooks
import com.altatix.scene.model.BlockShape
import com.altatix.scene.model.CalloutKind
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneCompiler
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptCallout
import com.altatix.scene.script.ScriptFlow
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptStep
import com.altatix.scene.script.ScriptTag

import java.util.Locale

/**
 * Draws what a recording observed.
 *
 * This goes through the same `SceneCompiler` as every written scene.
 *
 * A recording only ever saw the edges that were taken. Everything the program could do and
 * did not is not here.
 */
object TraceScenes {

    /** How many functions a picture shows at most. */
    const val MOST_FUNCTIONS = 30

    /** How many steps the recording plays back at most. */
    const val MOST_STEPS = 8

    /**
     * Throws `SceneException` when nothing was called; otherwise `stoppedEarly` only changes the
     * closing callout.
     */
    fun scene(
        recording: RecordingResponse,
        tally: TraceTally,
        sources: Map<Pair<String, Int>, RecordedSourceResponse>,
        stoppedEarly: Boolean,
    ): Scene {
        if (tally.calls.isEmpty()) {
            throw SceneException(422, "This recording has no function calls yet. Use the app while it records, then play it.")
        }

        // Divides recorded time into milliseconds, so a JVM total of 2_500_000 becomes 2.5 ms. For
        // any other kind this is null, and time is then left out of details, badges and the
        // closing step.
        val perMs = when (recording.target.kind) {
            "jvm" -> 1_000_000.0 // one sample is one nanosecond
            "vite" -> 1.0        // and one tick of the Vite recorder is one millisecond
            else -> null
        }

        // Several probes can belong to the same function. Count it as the function it is.
        val callsOf = HashMap<Fn, Int>()
        val timeOf = HashMap<Fn, Double>()
        val firstOf = HashMap<Fn, Int>()
        val unwindsOf = HashMap<Fn, Int>()
        tally.calls.forEach { (k, n) -> callsOf.merge(fnOf(sources, k), n, Int::plus) }
        tally.time.forEach { (k, t) -> timeOf.merge(fnOf(sources, k), t, Double::plus) }
        tally.unwinds.forEach { (k, n) -> unwindsOf.merge(fnOf(sources, k), n, Int::plus) }
        // Merging with `minOf` keeps the earliest sighting among all probes of the function.
        tally.firstSeen.forEach { (k, i) -> firstOf.merge(fnOf(sources, k), i, ::minOf) }

        val pairsOf = HashMap<Pair<Fn, Fn>, Int>()
        tally.edges.forEach { (pair, count) ->
            val from = fnOf(sources, pair.first)
            val to = fnOf(sources, pair.second)
            // a call into another probe of the same function is still the same function
            if (from == to) return@forEach
            pairsOf.merge(from to to, count, Int::plus)
        }

        // What fits: the most called functions, ties broken by the most time.
        val kept = callsOf.keys
            .sortedWith(compareByDescending<Fn> { callsOf[it]!! }.thenByDescending { timeOf[it] ?: 0.0 })
            .take(MOST_FUNCTIONS)
            .toSet()
        // A function with no first sighting sorts as 0, that is, first.
        val order = kept.sortedBy { firstOf[it] ?: 0 }

        // Unresolved probes carry a negative index, so their ids never collide with real function
        // indices.
        fun id(f: Fn) = "${f.connection}:${f.source}:${f.index}"

        // Link keys `l0`, `l1`, … follow the iteration order of the `HashMap`, not call counts.
        val links = pairsOf.entries
            .filter { it.key.first in kept && it.key.second in kept }
            .mapIndexed { i, entry ->
                ScriptLink(id(entry.key.first), id(entry.key.second), "${entry.value} calls", "l$i")
            }

        val looks = LinkedHashMap<String, BlockLook>()
        // Built from all pairs, not just the kept ones, so a function called only by an undrawn
        // function is still not an entry.
        val called = pairsOf.keys.map { it.second }.toSet()
        val maxCalls = order.maxOf { callsOf[it] ?: 0 }
        for (f in order) {
            val isEntry = f !in called
            looks[id(f)] = BlockLook(
                shape = BlockShape.BOX,
                tone = when {
                    // left by an exception at least once
                    f in unwindsOf -> "red"

                    // Red is checked first, so an entry that ever unwound shows red rather than
                    // green.
                    isEntry -> "green"

                    else -> "blue"
                },
                glyph = if (isEntry) "start" else "call",
                height = when {
                    (callsOf[f] ?: 0) * 3 >= maxCalls * 2 -> 3
                    (callsOf[f] ?: 0) * 3 >= maxCalls -> 2
                    else -> 1
                },
            )
        }

        // Heights above are thirds of the busiest kept function: with maxCalls 90, 60 or more
        // calls gives 3, 30 to 59 gives 2, and below 30 gives 1.
        val blocks = order.map { f ->
            val src = sources[f.connection to f.source]
            // `fnOf` stored an unresolved probe as -1 - probe, so index -4 is read back as probe 3
            // in the fallback label.
            val fn = src?.functions?.getOrNull(f.index)
            ScriptBlock(
                id = id(f),
                label = fn?.name ?: "probe ${-1 - f.index} of ${src?.path?.substringAfterLast('/') ?: "source ${f.source}"}",
                kind = if (f !in called) "entry" else "function",
                detail = listOfNotNull(
                    src?.path?.let { "$it:${fn?.line ?: 1}" },
                    "×${callsOf[f]} calls",
                    perMs?.let { "${ms((timeOf[f] ?: 0.0) / it)} in all" },
                    unwindsOf[f]?.let { "$it left by an exception" },
                ).joinToString("\n"),
                source = src?.path?.let {
                    DiagramSource(file = it, startLine = fn?.line ?: 1, endLine = fn?.endLine ?: 1)
                },
            )
        }

        // Functions in the order they first ran, split into at most MOST_STEPS steps.
        val byId = blocks.associateBy { it.id }
        // Ceiling division: 30 functions give 4 per step and 8 steps, the last with 2; 3 functions
        // give 1 per step and 3 steps.
        val perStep = (order.size + MOST_STEPS - 1) / MOST_STEPS
        val seen = ArrayList<String>()
        val steps = order.map(::id).chunked(perStep.coerceAtLeast(1)).mapIndexed { n, batch ->
            val before = seen.toSet()
            seen += batch
            val lit = batch.toSet()
            // A step shows calls into its batch only from functions already lit in earlier steps
            // or in the same batch.
            val traffic = links.filter { it.to in lit && (it.from in before || it.from in lit) }
            // The body drops the first detail line when the block has a source, because that line
            // is the path.
            ScriptStep(
                title = when (n) {
                    0 -> "It starts in ${byId.getValue(batch.first()).label}"

                    else -> "Then " +
                        batch.take(2).joinToString(", ") { byId.getValue(it).label } +
                        if (batch.size > 2) " and ${batch.size - 2} more" else ""
                },
                body = (
                    batch.map {
                        "${byId.getValue(it).label}: ${
                            byId.getValue(it).detail.lines().drop(if (byId.getValue(it).source != null) 1 else 0).joinToString(", ")
                        }"
                    }
                        + traffic.map { "${byId.getValue(it.from).label} → ${byId.getValue(it.to).label}: ${it.label}" }
                ),
                batch,
                focus = batch,
                flows = traffic.map {
                    // Looks the call count up again by matching ids; more than 10 calls draws
                    // three dots, otherwise two.
                    val n = pairsOf.entries.firstOrNull { e -> id(e.key.first) == it.from && id(e.key.second) == it.to }?.value ?: 0
                    ScriptFlow(it.key(), dots = if (n > 10) 3 else 2)
                },
                tags = batch.map { b ->
                    val fn = order.first { id(it) == b }
                    // Each function in the batch gets an orange badge with its call count and,
                    // when the kind has a time unit, its total milliseconds.
                    ScriptTag(b, badge(callsOf[fn] ?: 0, perMs?.let { (timeOf[fn] ?: 0.0) / it }), "orange")
                },
            )
        }

        val finished = ScriptStep(
            title = "Where the time went",
            body = buildList {
                // The slowest function is reported only when the recorder's time unit is known.
                perMs?.let { p ->
                    order.maxByOrNull { timeOf[it] ?: 0.0 }?.let { f ->
                        add("${byId.getValue(id(f)).label} took the most time: ${ms((timeOf[f] ?: 0.0) / p)} over ${callsOf[f]} calls.")
                    }
                }
                // The total sums the raw per-probe counts, so it includes calls into undrawn
                // functions.
                add("${tally.calls.values.sum()} calls observed in ${callsOf.size} functions.")
                if (callsOf.size > kept.size) add("${callsOf.size - kept.size} functions that ran less are not drawn.")
            },
            focus = seen.toList(),
            flows = links.map { ScriptFlow(it.key(), dots = 1) },
            callout = run {
                // Adds every kind of loss the recording and the tally report, including evicted
                // events.
                val lost = recording.loss.overflow + recording.loss.collector + recording.loss.unreported +
                    recording.loss.lanes + tally.missing + recording.evicted
                // Any loss or an early stop turns the callout into a warning; otherwise it is an
                // insight that the scene shows only what ran.
                if (lost > 0 || stoppedEarly) {
                    ScriptCallout(
                        CalloutKind.WARN.id,
                        listOfNotNull(
                            if (lost > 0) "$lost events were lost or pushed out of the recording" else null,
                            if (stoppedEarly) "the recording was too long to read whole" else null,
                        ).joinToString("; ").replaceFirstChar { it.uppercase() } + ": counts are lower bounds.",
                    )
                } else {
                    ScriptCallout(
                        CalloutKind.INSIGHT.id,
                        "Observed in this recording of ${recording.target.name}: what ran, not everything that can.",
                    )
                }
            },
        )

        // The note about undrawn functions repeats the closing step's line, so it also appears
        // outside playback.
        val script = SceneScript(
            title = "Recording of ${recording.target.name}",
            summary = "What ${recording.target.name} ran while it was recorded, in the order it first ran.",
            blocks = blocks,
            links = links,
            steps = steps + finished,
            notes = listOfNotNull(
                if (callsOf.size > kept.size) "${callsOf.size - kept.size} functions that ran less are not drawn." else null,
            ),
        )
        // Links get the observed claim only after compiling, since a script's links may claim only
        // a call.
        val compiled = SceneCompiler(OwnLooks(looks)).scene(script)
        // Every link of a recording is drawn as observed.
        return compiled.copy(links = compiled.links.map { it.copy(claim = "observed") })
    }

    // Whole milliseconds from 100 up, one decimal below that.
    private fun ms(value: Double) =
        if (value >= 100) "${value.toLong()} ms" else "%.1f ms".format(Locale.ROOT, value)

    /**
     * `badge(12, 3.456)` gives "×12 · 3.5 ms", and a null time gives just "×12".
     */
    private fun badge(calls: Int, ms: Double?) =
        "×$calls" + (ms?.let { " · " + ms(it) }.orEmpty())

    /**
     * Which function a probe belongs to. The source's probe table has four entries per
     * probe, and the fourth is the index of the function it sits in.
     */
    private fun fnOf(sources: Map<Pair<String, Int>, RecordedSourceResponse>, key: ProbeKey): Fn {
        val src = sources[key.connection to key.source]
        // For probe 2 the function index is read from entry 11.
        val index = src?.probes?.getOrNull(key.probe * 4 + 3) ?: -1
        // A missing or negative index becomes -1 - probe, so probe 0 maps to -1 and each
        // unresolved probe stays its own function.
        return Fn(key.connection, key.source, index.takeIf { it >= 0 } ?: (-1 - key.probe))
    }

    /**
     * Data-class equality lets all probes of one function share a single map key.
     */
    private data class Fn(val connection: String, val source: Int, val index: Int)
}
