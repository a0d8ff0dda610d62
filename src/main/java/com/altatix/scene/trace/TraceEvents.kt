package com.altatix.scene.trace

import com.altatix.client.Json
import tools.jackson.databind.JsonNode

/**
 * Folds captured trace chunks into a [TraceTally]. Each event is six numbers; this reads them
 * straight off the node and never builds a typed event object.
 */
object TraceEvents {
    private const val STRIDE = 6

    private const val ENTER = 1
    private const val RETURN = 3
    private const val UNWIND = 4
    private const val GAP = 7
    private const val CHECKPOINT = 8

    /** Fold every captured chunk into a [TraceTally]. See [TraceTally] for what each field means. */
    fun tally(pages: List<String>): TraceTally {
        val calls = HashMap<ProbeKey, Int>()
        val time = HashMap<ProbeKey, Double>()
        val edges = HashMap<Pair<ProbeKey, ProbeKey>, Int>()
        val firstSeen = LinkedHashMap<ProbeKey, Int>()
        val unwinds = HashMap<ProbeKey, Int>()
        // Open invocations, keyed by (lane, invocation id) -> the probe it opened on and when.
        val invocations = HashMap<String, Pair<ProbeKey, Double>>()
        var missing = 0L

        for (page in pages) {
            for (pair in (Json.mapper.readTree(page).get("chunks") ?: continue)) {
                val chunk: JsonNode = pair.get(1) ?: continue
                val connection = chunk.get("connection")?.asString() ?: continue
                // Invocation ids are only unique within one lane, so the key joins connection,
                // producer, generation and lane; an absent field renders as "null".
                val lane = "$connection/${chunk.get("producer")?.asString()}/${chunk.get("generation")?.asInt()}/${chunk.get("lane")?.asLong()}"

                val events = chunk.get("events") ?: continue
                var i = 0
                // A trailing partial event, with fewer than six numbers left, is dropped rather
                // than read out of bounds.
                while (i + STRIDE <= events.size()) {
                    val kind = events[i].asInt() and 0xFF // the kind is the low byte
                    val source = events[i + 1].asInt()
                    val probe = events[i + 2].asInt()
                    val invocation = events[i + 3].asLong()
                    val parent = events[i + 4].asLong() // non-zero on a nested enter
                    val at = events[i + 5].asDouble()
                    i += STRIDE

                    when (kind) {
                        ENTER, CHECKPOINT -> {
                            // Every enter opens an invocation, but only a true ENTER counts as a call.
                            val key = ProbeKey(connection, source, probe)
                            invocations["$lane#$invocation"] = key to at
                            // The value is discovery order: the first probe gets 0, the next 1.
                            firstSeen.putIfAbsent(key, firstSeen.size)
                            if (kind == ENTER) {
                                calls.merge(key, 1, Int::plus)
                                val caller = invocations["$lane#$parent"]
                                // An edge needs a non-zero parent that is still open in the same
                                // lane.
                                if (caller != null && parent != 0L) edges.merge(caller.first to key, 1, Int::plus)
                            }
                        }
                        RETURN, UNWIND -> {
                            // A return with no open invocation is skipped, so it adds no time.
                            val opened = invocations.remove("$lane#$invocation") ?: continue
                            val (key, since) = opened
                            // Clock skew could make this negative; clamping keeps time from
                            // shrinking.
                            time.merge(key, (at - since).coerceAtLeast(0.0), Double::plus)
                            if (kind == UNWIND) unwinds.merge(key, 1, Int::plus)
                        }
                        GAP -> missing += probe // a gap's probe field counts the missed events
                    }
                }
            }
        }

        return TraceTally(calls, time, edges, firstSeen, unwinds, missing)
    }
}
