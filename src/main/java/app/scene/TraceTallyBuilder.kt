/*
 * Folds JSON lines into one TraceTally by reading each chunk's flat event array six values at a
 * time. Opening events store their probe key and time in a map of open spans. Closing events
 * remove that entry to add elapsed time, and starts look up their parent there to count pairs. All
 * maps persist across lines, so a span may close in a later line that has the same chunk identity.
 */
package app.scene

import com.altatix.client.Json
import com.altatix.scene.trace.ProbeKey
import com.altatix.scene.trace.TraceTally

/**
 * Parses JSON lines carrying "chunks" of flat event records (six values per event) into a [TraceTally].
 */
object TraceTallyBuilder {

    fun parseTally(lines: List<String>): TraceTally {
        val starts = HashMap<ProbeKey, Int>()
        val durations = HashMap<ProbeKey, Double>()
        val pairCounts = HashMap<Pair<ProbeKey, ProbeKey>, Int>()
        val keyOrder = LinkedHashMap<ProbeKey, Int>()
        // Open spans keyed by "<chunk>#<span>"; a close with no matching open is ignored.
        val openStarts = HashMap<String, Pair<ProbeKey, Double>>()
        val finishes = HashMap<ProbeKey, Int>()
        var total = 0L
        for (line in lines) {
            val chunks = Json.mapper.readTree(line).get("chunks") ?: continue
            for (c in chunks) {
                val chunk = c[1] ?: continue
                val connection = chunk["connection"]?.asString() ?: continue
                val producer = chunk["producer"]?.asString()
                val generation = chunk["generation"]?.asInt()
                val lane = chunk["lane"]?.asLong()
                // Spans match only within the same connection, producer, generation and lane, and
                // an absent field becomes the text null in this key.
                val chunkKey = "$connection/$producer/$generation/$lane"
                val events = chunk["events"] ?: continue
                var index = 0
                // A trailing group of fewer than six values is skipped, so 14 values yield events
                // at indices 0 and 6 only.
                while (index + 6 <= events.size()) {
                    // Only the low eight bits pick the case, so 257 is handled as kind 1.
                    val kind = events[index].asInt() and 0xff
                    val source = events[index + 1].asInt()
                    val probe = events[index + 2].asInt()
                    val span = events[index + 3].asLong()
                    val parentSpan = events[index + 4].asLong()
                    val at = events[index + 5].asDouble()
                    when (kind) {
                        // Kind 8 opens a span that can later close or serve as a parent, but it
                        // adds nothing to starts or pair counts.
                        1, 8 -> {
                            val key = ProbeKey(connection, source, probe)
                            openStarts["$chunkKey#$span"] = key to at
                            // The value is the key's first-seen position, and later sightings keep
                            // it.
                            keyOrder.putIfAbsent(key, keyOrder.size)
                            if (kind == 1) {
                                starts.merge(key, 1, Int::plus)
                                // Count parent -> child pairs while the parent span is still open.
                                openStarts["$chunkKey#$parentSpan"]
                                    ?.takeIf { parentSpan != 0L }
                                    ?.let { parentStart ->
                                        pairCounts.merge(parentStart.first to key, 1, Int::plus)
                                    }
                            }
                        }
                        3, 4 -> {
                            // Both kinds add duration but only kind 4 counts a finish; an open at
                            // 5.0 closed at 2.0 adds 0.0.
                            openStarts.remove("$chunkKey#$span")?.let { (key, start) ->
                                durations.merge(key, (at - start).coerceAtLeast(0.0), Double::plus)
                                if (kind == 4) finishes.merge(key, 1, Int::plus)
                            }
                        }
                        // The probe field is summed into a Long, so large totals are less likely
                        // to overflow.
                        7 -> total += probe.toLong()
                    }
                    index += 6
                }
            }
        }
        // Spans still open at this point add no duration.
        return TraceTally(starts, durations, pairCounts, keyOrder, finishes, total)
    }
}
