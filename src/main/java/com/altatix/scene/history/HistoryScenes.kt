package com.altatix.scene.history

import com.altatix.client.timeline.TimelineResponse
import com.altatix.client.timeline.TimelineWeek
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
import com.altatix.scene.source.CodeFiles

/**
 * Builds a scene from git history: each step is a slice of the timeline,
 * and each folder (area) is a block that lights up when it first holds
 * files or grows noticeably in that slice.
 */
object HistoryScenes {

    /** Splits the weeks into at most [MOST_STEPS] runs of consecutive weeks. */
    fun periods(timeline: TimelineResponse): List<List<TimelineWeek>> {
        // Ceiling division, so the runs never exceed MOST_STEPS; e.g. 20 weeks give runs of 3 and
        // 7 steps. With no weeks, per is 0, and it is raised to 1 because chunked rejects a size
        // of 0.
        val per = (timeline.weeks.size + MOST_STEPS - 1) / MOST_STEPS
        return timeline.weeks.chunked(per.coerceAtLeast(1))
    }

    /**
     * One block per area, one link per area-to-area call count from [code],
     * and one step per period showing which areas appeared, grew or went.
     * Throws [SceneException] when no period has any files.
     */
    fun scene(
        timeline: TimelineResponse,
        periods: List<HistoryPeriod>,
        code: CodeFiles,
    ): Scene {
        // This also throws when periods is empty, since all() is then true. Past this check
        // areaCounts is not empty, so last() below is safe.
        if (periods.all { it.files.isEmpty() }) {
            throw SceneException(422, "This branch has no history to play yet.")
        }
        val area = { path: String -> areaOf(path, code) }
        val counts = periods.map { p -> p.files.groupingBy(area).eachCount() }
        // Areas ranked by their largest file count in any period; past
        // MOST_AREAS the rest fold into one "more folders" block.
        val ranked = counts.flatMap { c -> c.keys }
            .distinct()
            .sortedByDescending { a -> counts.maxOf { it[a] ?: 0 } }
        // sortedByDescending is stable, so ties keep the order in which areas were first seen.
        val kept = ranked.take(MOST_AREAS).toSet()
        val more = if (ranked.size > MOST_AREAS) "more folders" else null
        val folded = { a: String -> if (a in kept) a else more!! }
        val areaCounts = counts.map { c ->
            c.entries.groupBy({ folded(it.key) }, { it.value }).mapValues { e -> e.value.sum() }
        }
        val areas = ranked.filter { it in kept } + listOfNotNull(more)
        val calls = code.calls
            .mapNotNull { edge ->
                // A call from or to a file that no period holds, such as one not yet committed,
                // has no block and is left out.
                val from = area(edge.from).takeIf { it in ranked }?.let(folded) ?: return@mapNotNull null
                val to = area(edge.to).takeIf { it in ranked }?.let(folded) ?: return@mapNotNull null
                // After folding, calls inside one area or inside the folded rest are dropped, so
                // no block links to itself.
                if (from == to) null else (from to to) to edge.calls
            }
            .groupBy({ it.first }, { it.second })
            .mapValues { it.value.sum() }
        // Link ids are "l" plus the position in calls, and the flows below rebuild the same ids
        // from calls.keys indices, so both must walk calls in the same order.
        val links = calls.entries.mapIndexed { i, e ->
            ScriptLink(block(e.key.first), block(e.key.second), "${e.value} calls", "l$i")
        }
        val tones = LinkedHashMap<String, String>()
        // Each block gets one tone per top-level folder and a height by its
        // current file count; the folded rest is one muted slab.
        val looks = HashMap<String, BlockLook>()
        val blocks = areas.map { a ->
            val now = areaCounts.last()[a] ?: 0
            // Tones are handed out in the order top-level folders are first met and cycle after
            // the palette runs out.
            val top = a.substringBefore('/')
            val shape = if (a == more) BlockShape.SLAB else BlockShape.BOX
            looks[block(a)] = BlockLook(
                shape,
                if (a == more) "muted" else tones.getOrPut(top) { PALETTE[tones.size % PALETTE.size] },
                "storage",
                when {
                    // Heights step up at 61 and 301 files; e.g. 250 files gives height 2.
                    now > 300 -> 3
                    now > 60 -> 2
                    else -> 1
                },
            )
            ScriptBlock(
                block(a),
                if (a == more) "${ranked.size - MOST_AREAS} more folders" else label(a),
                "folder",
                "${a.ifEmpty { "(root)" }}\n$now files now",
                // The first file in the area opens as the source; without
                // one, the area itself is the path.
                source = DiagramSource(
                    file = code.files.firstOrNull { areaOf(it.path, code) == a }?.path ?: a,
                    startLine = 1,
                ),
            )
        }
        val steps = periods.mapIndexed { i, period ->
            val now = areaCounts[i]
            // The first period compares against nothing, so every area it shows counts as new.
            val before = if (i == 0) emptyMap() else areaCounts[i - 1]
            val shown = areas.filter { (now[it] ?: 0) > 0 }
            val appeared = shown.filter { (before[it] ?: 0) == 0 }
            // Areas that already existed and grew by at least five files or
            // a fifth of their earlier size; the largest few only.
            val grew = shown
                .filter { it !in appeared }
                .map { a -> a to ((now[a] ?: 0) - (before[a] ?: 0)) }
                .filter { (a, delta) -> delta >= maxOf(GROWN, (before[a] ?: 0) / GROWN) }
                .sortedByDescending { it.second }
                .take(GROWN)
            // Areas that held files before this period and none now.
            val gone = areas.filter { (before[it] ?: 0) > 0 && (now[it] ?: 0) == 0 }
            // When nothing appeared or grew, the step lights every shown area instead.
            val lit = appeared + grew.map { (a, _) -> a }
            val weeks = period.weeks
            val commits = weeks.sumOf { it.commits }
            val names = weeks.flatMap { w -> w.authors.map { it.name } }.distinct()
            ScriptStep(
                title = buildString {
                    if (i == 0) append("Where it began · ")
                    append(range(weeks))
                },
                body = buildList {
                    add(
                        "$commits commits by ${names.size} ${if (names.size == 1) "person" else "people"} " +
                            "(${names.joinToString(", ")}).",
                    )
                    // Each week's headline, where it has one.
                    addAll(weeks.mapNotNull { it.headline })
                    if (appeared.isNotEmpty()) {
                        add("New: " + appeared.joinToString(", ") { label(it) } + ".")
                    }
                    if (grew.isNotEmpty()) {
                        add("Grew: " + grew.joinToString(", ") { (a, d) -> "${label(a)} +$d files" } + ".")
                    }
                    if (gone.isNotEmpty()) {
                        add("Gone: " + gone.joinToString(", ") { label(it) } + ".")
                    }
                },
                focus = if (lit.isEmpty()) shown.map { block(it) } else lit.map { block(it) },
                // Links with one end lit and the other end shown in this period.
                flows = calls.keys.indices
                    .filter { idx ->
                        val (a, b) = calls.keys.elementAt(idx)
                        (lit.contains(b) && shown.contains(a)) || (lit.contains(a) && shown.contains(b))
                    }
                    .map { idx -> ScriptFlow(link = "l$idx", dots = 1) },
                stage = shown.map { block(it) },
                tags = appeared.map { ScriptTag(block(it), "new · ${now[it]} files", "green") } +
                    grew.map { (a, delta) ->
                        ScriptTag(block(a), "+$delta files", "orange")
                    },
                // Said once, on the last period.
                callout = if (i == periods.lastIndex) {
                    ScriptCallout(
                        CalloutKind.INSIGHT.id,
                        "Folders are the code map's modules; the calls between them are today's.",
                    )
                } else {
                    null
                },
            )
        }
        val script = SceneScript(
            title = "History of ${timeline.branch ?: "this branch"}",
            summary = "${timeline.commits} commits over ${timeline.weeks.size} weeks, " +
                "the folders as they appeared and grew.",
            blocks = blocks,
            links = links,
            steps = steps,
            notes = listOfNotNull(
                more?.let { "${ranked.size - MOST_AREAS} smaller folders are drawn as one block." },
            ),
        )
        return SceneCompiler(OwnLooks(looks)).scene(script)
    }

    /** An area as a block id; the root area (empty) is ".". */
    private fun block(area: String): String = area.ifEmpty { ROOT }

    /** The area of a source file: its own module when set, else the longest known module it sits under, else its first two directory levels. */
    fun areaOf(path: String, code: CodeFiles): String {
        // A module set on the file itself wins; a blank one counts as unset.
        code.byPath[path]?.module?.takeIf { it.isNotBlank() }?.let { return it }
        // The trailing slash stops "app" from matching "apps/x"; the longest prefix wins when
        // modules nest.
        code.modules.filter { path.startsWith("$it/") }.maxByOrNull { it.length }?.let { return it }
        // With no known module, the first two directory levels are used; e.g.
        // "src/main/kotlin/A.kt" gives "src/main", and a file at the root gives "", the root area.
        return path.substringBeforeLast('/', "").split('/').filter { it.isNotEmpty() }.take(2).joinToString("/")
    }

    /**
     * E.g. "src/main" is labelled "main".
     */
    private fun label(area: String): String = area.substringAfterLast('/').ifEmpty { "(root)" }

    /**
     * chunked never yields an empty run, so first, last and single always find a week.
     */
    private fun range(weeks: List<TimelineWeek>): String =
        if (weeks.size == 1) "Week of ${weeks.single().start}" else "${weeks.first().start} to ${weeks.last().end}"

    const val MOST_STEPS = 8
    // Areas drawn as their own blocks; the rest share one.
    const val MOST_AREAS = 36
    /**
     * Used three ways: as the minimum growth in files, as the divisor for the fifth-of-size rule,
     * and as how many grown areas a step lists. E.g. an area of 40 files must grow by 8, and one
     * of 10 by 5.
     */
    private const val GROWN = 5

    /** The block tones cycled over distinct top-level folders. */
    private val PALETTE = listOf("blue", "purple", "orange", "green", "yellow", "pink", "red")

    /** Block id of the repository root (see [block]). */
    const val ROOT = "."
}
