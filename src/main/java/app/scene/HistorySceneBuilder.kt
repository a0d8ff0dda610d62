package app.scene

import com.altatix.client.timeline.TimelineResponse
import com.altatix.client.timeline.TimelineWeek
import com.altatix.diagram.DiagramSource
import com.altatix.scene.history.HistoryPeriod
import com.altatix.scene.look.BlockLook
import com.altatix.scene.model.BlockShape
import com.altatix.scene.model.CalloutKind
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptCallout
import com.altatix.scene.script.ScriptFlow
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptStep
import com.altatix.scene.script.ScriptTag
import com.altatix.scene.source.CodeFiles

/**
 * Builds the history replay scene: each period becomes a step, each period's files are
 * grouped by module, the per-file call edges are summed into one weighted link per
 * module pair, and the resulting script is compiled into a scene.
 */
object HistorySceneBuilder {

    /** The weeks are split into at most this many chunks. */
    private const val FACADE_STEPS = 8

    /** Distinct modules shown before the long tail collapses into one slab. */
    private const val MAX_MODULES = 36

    /** Area colors, handed out in order of first use. */
    private val PALETTE = listOf("blue", "purple", "orange", "green", "yellow", "pink", "red")
    private const val TAIL_COLOR = "muted"

    /** Split the buckets into at most `FACADE_STEPS` near-equal chunks, in order. */
    fun chunkWeeks(response: TimelineResponse): List<List<TimelineWeek>> {
        // Ceiling division keeps the chunk count at or under FACADE_STEPS. For example, 20 weeks
        // gives chunks of 3, which makes 7 chunks. Zero weeks gives 0, which is raised to 1
        // because chunked rejects a size below 1.
        val chunk = (response.weeks.size + FACADE_STEPS - 1) / FACADE_STEPS
        return response.weeks.chunked(chunk.coerceAtLeast(1))
    }

    fun buildScene(
        response: TimelineResponse,
        periods: List<HistoryPeriod>,
        codeFiles: CodeFiles,
    ): Scene {
        // A scene with no files in any period has nothing to show.
        if (periods.none { it.files.isNotEmpty() }) {
            throw StatusException(422, "This branch has no history to play yet.")
        }

        val moduleOfFile = { path: String -> moduleOf(path, codeFiles) }
        val perStep = periods.map { period -> period.files.groupingBy(moduleOfFile).eachCount() }
        // Modules are ranked by their peak file count in any step, so the cap keeps the folders
        // that were ever largest, not only the current ones.
        val allModules = perStep.flatMap { it.keys }.distinct()
            .sortedWith(compareByDescending { m -> perStep.maxOf { it[m] ?: 0 } })

        // Modules past the cap are folded into one tail block rather than dropped.
        val shown = allModules.take(MAX_MODULES).toSet()
        val TAIL = if (allModules.size > MAX_MODULES) "more folders" else null
        // Any module outside the shown set is renamed to the tail key.
        val keep = { module: String -> if (module in shown) module else TAIL!! }
        // After folding, the tail's count in a step is the sum of the counts of its folded
        // modules.
        val grouped = perStep.map { step -> step.entries.groupBy({ keep(it.key) }, { it.value }).mapValues { it.value.sum() } }
        val ordered = allModules.filter { it in shown } + listOfNotNull(TAIL)

        // Final-state couplings: summing a module pair's edge weights gives one weighted
        // arrow per pair, not one per edge.
        val coupling = codeFiles.calls
            .mapNotNull { call ->
                // A call from or to a file that no period holds has no block and is left out.
                val from = moduleOfFile(call.from).takeIf { it in allModules }?.let(keep) ?: return@mapNotNull null
                val to = moduleOfFile(call.to).takeIf { it in allModules }?.let(keep) ?: return@mapNotNull null
                // Calls within one module, and calls between two modules folded into the tail, are
                // dropped. Pairs are ordered, so A to B and B to A become separate links.
                if (from == to) null else (from to to) to call.calls
            }
            .groupBy({ it.first }, { it.second })
            .mapValues { it.value.sum() }

        // Link ids come from the iteration order of the coupling map. The steps rebuild the same
        // ids from coupling.keys.withIndex(), so both places must read the same map.
        val links = coupling.entries.mapIndexed { i, (pair, count) ->
            ScriptLink(from = pair.first.ifEmpty { "." }, to = pair.second.ifEmpty { "." }, label = "$count calls", id = "l$i")
        }

        // One block per folder: height steps 1..3 by the files it holds now, one color per
        // top folder (the area); the overflow tail is a muted slab.
        val looks = HashMap<String, BlockLook>()
        val areaColor = LinkedHashMap<String, String>()
        // Block size and the "files now" figure use the final period only.
        val lastCounts = grouped.last()
        val blocks = ordered.map { module ->
            val files = lastCounts[module] ?: 0
            val area = module.substringBefore('/')
            val look = BlockLook(
                shape = if (module == TAIL) BlockShape.SLAB else BlockShape.BOX,
                tone = if (module == TAIL) TAIL_COLOR else areaColor.getOrPut(area) {
                    // Each new area takes the next palette color. The eighth distinct area wraps
                    // back to the first color.
                    PALETTE[areaColor.size % PALETTE.size]
                },
                glyph = "storage",
                height = if (files > 300) 3 else if (files > 60) 2 else 1,
            )
            // The root module is the empty string. It becomes "." here and in every id, highlight
            // and tag, so those references all match.
            looks[module.ifEmpty { "." }] = look
            ScriptBlock(
                id = module.ifEmpty { "." },
                label = if (module == TAIL) "${allModules.size - MAX_MODULES} more folders" else module.leafName(),
                kind = "folder",
                detail = "${module.ifEmpty { "(root)" }}\n$files files now",
                // Points at the first file of this folder, or at the folder itself.
                source = DiagramSource(codeFiles.files.firstOrNull { moduleOf(it.path, codeFiles) == module }?.path ?: module, 1),
            )
        }

        val steps = periods.mapIndexed { i, period ->
            val now = grouped[i]
            // The first step compares against nothing, so every folder present in it counts as
            // new.
            val before = if (i == 0) emptyMap() else grouped[i - 1]
            val present = ordered.filter { (now[it] ?: 0) > 0 }
            val appeared = present.filter { it !in before || before[it] == 0 }
            // Growers that already existed: at least 5 files or a fifth of the previous
            // count, largest growth first, at most five.
            val grew = present
                .filter { it !in appeared }
                .map { it to ((now[it] ?: 0) - (before[it] ?: 0)) }
                .filter { (module, delta) -> delta >= maxOf(5, (before[module] ?: 0) / 5) }
                .sortedByDescending { it.second }
                .take(5)
            // A module that was present before and has no files now is gone.
            val gone = ordered.filter { (before[it] ?: 0) > 0 && (now[it] ?: 0) == 0 }
            val lit = (appeared + grew.map { it.first }).toSet()
            val text = buildList {
                val commits = period.weeks.sumOf { it.commits }
                val authors = period.weeks.flatMap { it.authors }.map { it.name }.distinct()
                val prefix = if (i == 0) "Where it began · " else ""
                add(prefix + period.weeks.weekRangeLabel())
                add("$commits commits by ${authors.size} ${if (authors.size == 1) "person" else "people"} (${authors.joinToString(", ")}).")
                period.weeks.mapNotNull { it.headline }.forEach(::add)
                if (appeared.isNotEmpty()) add("New: ${appeared.joinToString(", ") { it.leafName() }}.")
                if (grew.isNotEmpty()) add("Grew: ${grew.joinToString(", ") { "${it.first.leafName()} +${it.second} files" }}.")
                if (gone.isNotEmpty()) add("Gone: ${gone.joinToString(", ") { it.leafName() }}.")
            }
            ScriptStep(
                title = text.first(),
                body = text.drop(1),
                // The changed modules, or every present one when nothing changed.
                focus = lit.ifEmpty { present.toSet() }.map { it.ifEmpty { "." } },
                flows = coupling.keys.withIndex().filter { (_, pair) ->
                    (pair.second in lit && pair.first in present) ||
                        (pair.first in lit && pair.second in present)
                }.map { (index, _) -> ScriptFlow(link = "l$index", dots = 1) },
                tags = appeared.map { ScriptTag(it.ifEmpty { "." }, "new · ${now[it] ?: 0} files", tone = "green") } +
                    grew.map { ScriptTag(it.first.ifEmpty { "." }, "+${it.second} files", tone = "orange") },
                callout = if (i == periods.lastIndex) ScriptCallout(
                    kind = CalloutKind.INSIGHT.id,
                    text = "Folders are the code map's modules; the calls between them are today's.",
                ) else null,
                // The folders that hold files in this step.
                stage = present.map { it.ifEmpty { "." } },
            )
        }

        return SceneCompiler(OverrideLookProvider(looks)).compileScene(
            SceneScript(
                title = "History of ${response.branch ?: "this branch"}",
                summary = "${response.commits} commits over ${response.weeks.size} weeks, the folders as they appeared and grew.",
                blocks = blocks,
                links = links,
                steps = steps,
                notes = listOfNotNull(
                    if (TAIL != null) "${allModules.size - MAX_MODULES} smaller folders are drawn as one block." else null,
                ),
            ),
        )
    }

    /**
     * The module of a file: the module listed for it, else the longest known module
     * containing it, else its first two folders.
     */
    fun moduleOf(path: String, codeFiles: CodeFiles): String {
        val known = codeFiles.byPath[path]?.module
        if (!known.isNullOrBlank()) return known
        // The longest known module that contains this path
        codeFiles.modules.filter { path.startsWith("$it/") }.maxByOrNull { it.length }?.let { return it }
        // The fallback keeps up to two parent folders. For example, "a/b/c/d.kt" gives "a/b",
        // "x/y.kt" gives "x", and a top-level file gives "".
        return path.substringBeforeLast('/', "").split('/').filter { it.isNotEmpty() }.take(2).joinToString("/")
    }

    private fun String.leafName(): String = substringAfterLast('/').ifEmpty { "(root)" }

    private fun List<TimelineWeek>.weekRangeLabel(): String =
        if (size == 1) "Week of ${single().start}" else "${first().start} to ${last().end}"
}
