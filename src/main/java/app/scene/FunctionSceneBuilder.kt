/*
 * Turns one function's activity diagram into a relay scene script, and can compile it into a
 * scene. buildScript rejects diagrams with nothing to tell, cuts the nodes into parts with
 * FunctionSplitter, names each part with StageNamer and builds one SceneDraft holding every block
 * and link. buildSteps then walks the same parts to produce the entry step, the stage steps and
 * the finale, and refers to draft blocks through describeNode. When the full pass exceeds
 * MAX_STEPS, buildSteps runs again in condensed mode over the same draft. The draft and the steps
 * must come from the same parts, because describeNode and the first() link lookups expect every
 * callee and throw title to have been registered there.
 */
package app.scene

import com.altatix.client.response.ActivityDiagram
import com.altatix.client.response.ActivityNode
import com.altatix.diagram.DiagramSource
import com.altatix.scene.function.FunctionPart
import com.altatix.scene.function.StageName
import com.altatix.scene.model.CalloutKind
import com.altatix.scene.model.Scene
import com.altatix.scene.model.SceneView
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptCallout
import com.altatix.scene.script.ScriptFlow
import com.altatix.scene.script.ScriptLimits
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptLog
import com.altatix.scene.script.ScriptPeek
import com.altatix.scene.script.ScriptPhase
import com.altatix.scene.script.ScriptStep
import com.altatix.scene.script.ScriptZone
import com.altatix.scene.source.CodeSymbol

/**
 * Turns one function's diagram into a relay sequence — the [ScriptStep]s a scene is
 * built from: an entry step (who calls it), then one stage per run of statements,
 * then a closing summary.
 */
object FunctionSceneBuilder {

    /** Past this many steps the relay is rebuilt condensed, one step per stage. */
    private const val MAX_STEPS = 40

    /** Passed to the splitter when cutting the function into stages. */
    private const val STAGE_TARGET = 6

    /**
     * The steps value is MAX_STEPS, the same bound buildScript condenses against, and it is handed
     * to SceneCompiler in buildScene.
     */
    private val limits = ScriptLimits(steps = MAX_STEPS, phases = 6)

    /** Build a compiled scene for [diagram]. */
    fun buildScene(
        diagram: ActivityDiagram,
        content: String?,
        callers: List<CodeSymbol>,
        calleeSymbols: Map<String, CodeSymbol>,
        symbolKinds: Map<String, String>,
    ): Scene {
        // A new compiler is made per call with DefaultLookProvider and the shared limits, and the
        // 422 thrown by buildScript passes straight through.
        return SceneCompiler(DefaultLookProvider, limits = limits)
            .compile(buildScript(diagram, content, callers, calleeSymbols, symbolKinds))
    }

    /** Build the [SceneScript] for [diagram]; throws [SceneException] when the diagram is
     *  unsupported or has nothing but start and end nodes. */
    fun buildScript(
        diagram: ActivityDiagram,
        content: String?,
        callers: List<CodeSymbol>,
        calleeSymbols: Map<String, CodeSymbol>,
        symbolKinds: Map<String, String>,
    ): SceneScript {
        // An empty node list also lands here, since none() is true for it.
        if (!diagram.supported || diagram.nodes.none { it.kind != "start" && it.kind != "end" }) {
            // With a blank label and no notes the message reads "This function cannot be told as a
            // relay: its steps could not be read."
            val subject = diagram.label.ifBlank { "This function" }
            // Only the first note becomes the reason, so label "load" with first note "uses
            // reflection" gives "load cannot be told as a relay: uses reflection." and the
            // exception status is 422.
            val reason = diagram.notes.firstOrNull() ?: "its steps could not be read"
            throw StatusException(422, "$subject cannot be told as a relay: $reason.")
        }

        // Null content passes null lines to the splitter rather than an empty list.
        val lines = content?.lines()
        // The parts fix everything after this point: one stage name per part, one phase per part,
        // and the order the steps walk.
        val parts = FunctionSplitter.split(diagram, lines, STAGE_TARGET)
        // Only the first of two or more parts gets isFirst, so a one-part function is named with
        // isFirst false; the stages list stays index-aligned with parts, which buildSteps and the
        // phases rely on.
        val stages = parts.mapIndexed { index, part ->
            StageNamer.summarize(part, isFirst = index == 0 && parts.size > 1)
        }.uniquify()
        // The draft is built once and only read by buildSteps, so the condensed rebuild reuses it.
        // Each pass starts its own narrated set.
        val draft = SceneDraft(diagram, callers, calleeSymbols, parts, symbolKinds)
        // The full pass gives one step per distinct call, throw or return in each stage.
        var steps = buildSteps(diagram, parts, stages, draft, condensed = false)
        // The condensed pass gives the entry step, one step per stage and the finale.
        if (steps.size > MAX_STEPS) steps = buildSteps(diagram, parts, stages, draft, condensed = true)

        // Blocks and links come from the draft, and steps from whichever pass was kept; each phase
        // pairs a stage's name, verb and description with the part's from/to lines as its source.
        return SceneScript(
            title = diagram.label.ifBlank { "Function" },
            summary = "What ${diagram.label.ifBlank { "it" }} does, stage by stage, and what it reaches.",
            blocks = draft.blocks,
            links = draft.links,
            steps = steps,
            notes = listOf("Read from the code: every call it could make, not a run.") + diagram.notes,
            zones = listOfNotNull(draft.callerIds.takeIf { it.isNotEmpty() }?.let {
                // The zone exists only when there are callers; listOfNotNull drops the null.
                ScriptZone("callers", "Callers", it, "muted")
            }),
            phases = parts.mapIndexed { index, part ->
                ScriptPhase(
                    stages[index].name,
                    stages[index].verb,
                    stages[index].does,
                    source = DiagramSource(diagram.file, part.from, part.to, diagram.symbolId),
                )
            },
            view = SceneView.RELAY.id,
        )
    }

    /**
     * With condensed true the per-call loop gets no nodes, so every stage falls through to its
     * summary step and the pass has exactly parts.size + 2 steps; for example, 3 parts give 5
     * steps.
     */
    private fun buildSteps(
        diagram: ActivityDiagram,
        parts: List<FunctionPart>,
        stages: List<StageName>,
        d: SceneDraft,
        condensed: Boolean,
    ): List<ScriptStep> {
        // steps is read while it is being filled: comparing its size with before tells whether a
        // step is the first of its stage.
        val steps = mutableListOf<ScriptStep>()
        // Shared across all steps of one pass, so each block id appears in flows only once, at the
        // step that first reaches it.
        val narrated = HashSet<String>() // ids already handed to a step

        // Entry: who calls `fn`.
        val fn = diagram.label.ifBlank { "the function" }
        // Every id in this add list is still new, so the entry step introduces fn together with
        // all caller blocks, and its flows animate each caller link into fn; the peek shows only
        // the function's first line.
        steps += ScriptStep(
            title = if (d.callerIds.isEmpty()) "Nothing in the index calls it" else "Who calls it",
            body = listOf(
                if (d.callerIds.isEmpty()) {
                    "$fn is where a flow starts: an entry point, a handler, or code only a framework calls."
                } else {
                    "$fn is reached from here."
                }
            ),
            short = if (d.callerIds.isEmpty()) "entry point" else "called",
            add = narrated.filterUnseen("fn", *d.callerIds.toTypedArray()),
            focus = listOf("fn"),
            flows = d.links.filter { it.to == "fn" }.map { ScriptFlow(it.key(), dots = 1) },
            peek = ScriptPeek(block = "fn", startLine = diagram.startLine, endLine = diagram.startLine),
            log = ScriptLog(
                subject = fn,
                outcome = if (d.callerIds.isEmpty()) "nothing calls it"
                else "called from ${d.callers.size} ${if (d.callers.size == 1) "place" else "places"}",
            ),
        )

        // Each stage: one step per call, throw or return it reaches.
        parts.forEachIndexed { index, part ->
            val stage = stages[index]
            // before marks where this stage's steps start: the first step added after it carries
            // stage.does as its body, and if none is added the stage gets a summary step.
            val before = steps.size
            // reached keeps, in part order, exactly the nodes that describeNode can map to a
            // block; plain statements get no step of their own.
            val reached = part.nodes
                .filter { it.callee != null || it.kind == "return" || it.kind == "throw" }
            // Condensed layout: one step per stage, full stop.
            val calls = if (condensed) emptyList() else reached
                .distinctBy { it.callee ?: "${it.kind}:${titleOf(it)}" }
            // Dedup is by callee, otherwise by kind and title, so a stage that calls save twice
            // and throws the same title twice yields two steps, not four.
            calls.forEach { node ->
                val next = describeNode(node, d)
                // Every block that describeNode returns has a link from "fn", made by SceneDraft.
                // So first() finds one here, and the link's expected flag decides whether the step
                // animates an arrival.
                val call = d.links.first { it.from == "fn" && it.to == next }
                // Counts only within this stage, so a callee called twice here and once elsewhere
                // logs "calls it 2 times".
                val repeats = part.nodes.count { it.callee != null && it.callee == node.callee }
                // Throw links are expected, so a throw step gets no flow; a call gets a flow with
                // both true and a return gets one with both false; the peek's endLine is raised to
                // line when the node reports an earlier end.
                steps += ScriptStep(
                    title = titleOf(node),
                    body = listOfNotNull(stage.does.takeIf { steps.size == before }),
                    add = narrated.filterUnseen(next),
                    focus = listOf(next),
                    flows = if (call.expected) emptyList()
                    else listOf(ScriptFlow(call.key(), both = node.callee != null)),
                    peek = ScriptPeek(
                        block = "fn",
                        startLine = node.line,
                        endLine = node.endLine.coerceAtLeast(node.line),
                    ),
                    short = titleOf(node),
                    phase = stage.name,
                    log = when {
                        // A node with a callee is told as a call even if it is also a return or
                        // throw; describeNode uses the same precedence.
                        node.callee != null -> ScriptLog(
                            subject = node.text.trim().ifEmpty { titleOf(node) },
                            outcome = if (repeats > 1) "calls it $repeats times"
                            else "calls ${node.calleeLabel?.takeIf { it.isNotBlank() } ?: "it"}",
                            mark = "ok",
                        )
                        // For a node without a callee this branch takes throws first; with 3
                        // parts, a return in part 0 or 1 then logs "may return early" and a return
                        // in part 2 logs "returns".
                        node.kind == "throw" -> ScriptLog(
                            subject = node.text.trim().ifEmpty { titleOf(node) },
                            outcome = "may throw",
                            mark = "error",
                        )
                        // A return before the last stage is an early exit.
                        index < parts.lastIndex -> ScriptLog(
                            subject = node.text.trim().ifEmpty { titleOf(node) },
                            outcome = "may return early",
                            mark = "warn",
                        )
                        else -> ScriptLog(
                            subject = node.text.trim().ifEmpty { titleOf(node) },
                            outcome = "returns",
                            mark = "ok",
                        )
                    },
                )
            }
            // A stage with no step of its own yet gets one for the whole stage.
            if (steps.size == before) {
                // In condensed mode this collects every block the stage reaches, deduplicated, so
                // one step shows them all.
                val touched = reached.map { describeNode(it, d) }.distinct()
                // Outside condensed mode this step is added only when reached is empty, so touched
                // is empty and the step focuses fn with no flows. The peek clamps the part into
                // the function's span: a part 5–30 in a function spanning 10–25 peeks 10–25. The
                // log shows the verb for a one-node stage and otherwise the count, such as "4
                // steps".
                steps += ScriptStep(
                    title = stage.name,
                    body = listOf(stage.does),
                    add = narrated.filterUnseen(*touched.toTypedArray()),
                    focus = touched.ifEmpty { listOf("fn") },
                    flows = touched.map { t ->
                        d.links.first { it.from == "fn" && it.to == t }
                    }.filterNot { it.expected }.map { ScriptFlow(it.key(), dots = 1) },
                    peek = ScriptPeek(
                        block = "fn",
                        startLine = part.from.coerceAtLeast(diagram.startLine),
                        endLine = part.to.coerceAtMost(diagram.endLine).coerceAtLeast(part.from),
                    ),
                    short = stage.name,
                    phase = stage.name,
                    log = ScriptLog(
                        subject = part.nodes.first().text.trim().ifEmpty { titleOf(part.nodes.first()) },
                        outcome = if (part.nodes.size == 1) stage.verb else "${part.nodes.size} steps",
                        mark = "plain",
                    ),
                )
            }
        }

        // Finale: every block at once, with a count of stages, calls and exits.
        val outputs = buildList {
            // Ways out are "returns" plus one per distinct throw block. Five throws and a return
            // give throw1, throw2 and throw-more, plus returns, so 4.
            if (d.hasReturn) add("returns")
            // Values rather than keys are used, so every overflow title collapses into the single
            // throw-more entry.
            addAll(d.throwNames.values.distinct())
        }
        // For example, "3 stages · 4 calls into the project · 2 ways out". The calls count is
        // distinct callee ids.
        val summaryLine = listOf(
            "${parts.size} ${if (parts.size == 1) "stage" else "stages"}",
            "${d.calleeNames.size} ${if (d.calleeNames.size == 1) "call" else "calls"} into the project",
            "${outputs.size} ${if (outputs.size == 1) "way" else "ways"} out",
        ).joinToString(" \u00b7 ")
        // The finale lights every block at once but animates only unexpected links from "fn",
        // which are the calls and the return.
        steps += ScriptStep(
            title = "The whole picture",
            body = listOf(summaryLine),
            focus = d.blocks.map { it.id },
            flows = d.links.filter { it.from == "fn" && !it.expected }.map { ScriptFlow(it.key(), dots = 1) },
            peek = ScriptPeek(block = "fn"),
            callout = ScriptCallout(CalloutKind.INSIGHT.id, "Read from the code: every call it could make, not a run."),
            short = "the whole picture",
            log = ScriptLog(subject = fn, outcome = summaryLine),
        )
        // The list always holds the entry step, at least one step per part and the finale.
        return steps
    }

    /** Blocks and links the scene is drawn from: the function, its callers, callees,
     *  throws and return. */
    private class SceneDraft(
        diagram: ActivityDiagram,
        val callers: List<CodeSymbol>,
        calleeSymbols: Map<String, CodeSymbol>,
        parts: List<FunctionPart>,
        symbolKinds: Map<String, String>,
    ) {
        /**
         * Blocks are kept in drawing order: fn, callers, callers-more, callees, named throws,
         * throw-more, then returns; buildScript passes this list to the script unchanged.
         */
        val blocks = mutableListOf<ScriptBlock>()
        /**
         * Every link either enters fn from a caller block or leaves fn toward a callee, throw or
         * returns block, one link per block, which is what the first() lookups in buildSteps find.
         */
        val links = mutableListOf<ScriptLink>()
        /**
         * Holds caller block ids in display order, including callers-more when present; when it is
         * empty, the entry step is worded as an entry point.
         */
        val callerIds = mutableListOf<String>()
        /** callee symbol id -> block id. */
        val calleeNames = linkedMapOf<String, String>()
        /** throw title -> block id. */
        val throwNames = linkedMapOf<String, String>()
        /**
         * It is declared without an initializer, so Kotlin requires init to assign it exactly once
         * before anything can read it.
         */
        val hasReturn: Boolean

        /**
         * Ids are fixed strings plus 1-based counters, so the same parts always produce the same
         * block and link ids.
         */
        init {
            // All parts' nodes are flattened in order, so numbering and deduplication run across
            // stages rather than per stage.
            val nodes = parts.flatMap { it.nodes }
            // Only kinds the look provider knows; anything else is drawn as a function.
            fun kindFor(id: String) =
                symbolKinds[id]?.takeIf { DefaultLookProvider.getCodeLooks().containsKey(it) } ?: "function"

            // "fn" is the fixed id that links, peeks and flows refer to.
            blocks += ScriptBlock(
                id = "fn",
                label = diagram.label.ifBlank { "function" },
                kind = kindFor(diagram.symbolId),
                detail = "${diagram.file}:${diagram.startLine}",
                source = DiagramSource(diagram.file, diagram.startLine, diagram.endLine, diagram.symbolId),
            )

            // Named callers, capped so the constellation reads at a glance.
            val shown = if (callers.size > 6) callers.take(5) else callers
            // With 6 callers all six are shown; with 7, five are shown and two go to callers-more,
            // so at most six caller blocks appear.
            shown.forEachIndexed { i, caller ->
                val id = "caller${i + 1}"
                blocks += ScriptBlock(
                    id = id,
                    label = caller.label,
                    kind = kindFor(caller.id),
                    detail = "Calls ${diagram.label}.",
                    tone = "muted",
                    source = DiagramSource(caller.file, caller.startLine, caller.endLine, caller.id),
                )
                // Link ids in1, in2 and so on follow the caller numbering; the entry step selects
                // these links by their to of fn.
                links += ScriptLink(from = id, to = "fn", label = "calls", id = "in${i + 1}")
                callerIds += id
            }
            // This is empty unless there were more than six callers.
            val hidden = callers.drop(shown.size)
            if (hidden.isNotEmpty()) {
                // callers-more has no source; its detail lists each hidden caller as label
                // (file:line), joined by semicolons.
                blocks += ScriptBlock(
                    id = "callers-more",
                    label = "${hidden.size} more callers",
                    kind = "box",
                    detail = hidden.joinToString("; ") { "${it.label} (${it.file}:${it.startLine})" },
                    tone = "muted",
                )
                links += ScriptLink(from = "callers-more", to = "fn", label = "call", id = "in-more")
                callerIds += "callers-more"
            }

            // Callee blocks are numbered in order of first appearance across all stages.
            // linkedMapOf keeps that order for the finale.
            nodes.filter { it.callee != null }.distinctBy { it.callee }.forEachIndexed { i, node ->
                val id = "callee${i + 1}"
                // A callee missing from calleeSymbols still gets a block. Its label falls back to
                // the node's callee id and it has no source.
                val symbol = calleeSymbols[node.callee]
                // The filter guarantees a non-null callee, so !! cannot fail; this map is what
                // describeNode resolves callees through and what the finale counts as calls.
                calleeNames[node.callee!!] = id
                // The label prefers a non-blank calleeLabel, then the symbol's label, then the raw
                // callee id.
                blocks += ScriptBlock(
                    id = id,
                    label = node.calleeLabel?.takeIf { it.isNotBlank() } ?: symbol?.label ?: node.callee!!,
                    kind = kindFor(node.callee!!),
                    detail = symbol?.let { "${it.file}:${it.startLine}" } ?: "Called at line ${node.line}.",
                    source = symbol?.let { DiagramSource(it.file, it.startLine, it.endLine, it.id) },
                )
                // Call link ids call1, call2 and so on share their numbering with the callee
                // blocks.
                links += ScriptLink(from = "fn", to = id, label = "calls", id = "call${i + 1}")
            }

            // Up to three throws get a block each; beyond that, two and one block for the rest.
            val throws = nodes.filter { it.kind == "throw" }.map { titleOf(it) }.distinct()
            // Four or more distinct throws give two named blocks plus one overflow block. With 5
            // throws that is throw1, throw2 and "3 more ways to fail". Exactly 3 throws are all
            // named.
            val namedThrows = if (throws.size > 3) throws.take(2) else throws
            // Titles come from titleOf, so two throws with the same title share one block.
            namedThrows.forEachIndexed { i, title ->
                val id = "throw${i + 1}"
                // Keys are titleOf values, matching the lookup describeNode makes.
                throwNames[title] = id
                blocks += ScriptBlock(
                    id = id,
                    label = title,
                    kind = "throw",
                    detail = "One way it fails.",
                )
                // Throw links are marked expected, so per-call steps, stage steps and the finale
                // never animate an arrival along them.
                links += ScriptLink(from = "fn", to = id, label = "may throw", id = "fail${i + 1}", expected = true)
            }
            // This is empty when there are three or fewer distinct throw titles.
            val overflow = throws.drop(namedThrows.size)
            if (overflow.isNotEmpty()) {
                // Overflow titles all map to the single "throw-more" block, so describeNode still
                // resolves them and the finale counts them as one way out.
                overflow.forEach { throwNames[it] = "throw-more" }
                blocks += ScriptBlock(
                    id = "throw-more",
                    label = "${overflow.size} more ways to fail",
                    kind = "throw",
                    detail = overflow.joinToString("; "),
                )
                links += ScriptLink(from = "fn", to = "throw-more", label = "may throw", id = "fail-more", expected = true)
            }

            // hasReturn is assigned once here; buildSteps reads it for the finale.
            hasReturn = nodes.any { it.kind == "return" }
            if (hasReturn) {
                // With one distinct return title the block is labelled with it; with several, it
                // reads "Returns" and lists them in its detail.
                val returns = nodes.filter { it.kind == "return" }.map { titleOf(it) }.distinct()
                blocks += ScriptBlock(
                    id = "returns",
                    label = if (returns.size == 1) returns.single() else "Returns",
                    kind = "return",
                    detail = if (returns.size == 1) "What it hands back." else returns.joinToString("; "),
                )
                // Link id out is the one buildSteps finds with from fn and to returns.
                links += ScriptLink(from = "fn", to = "returns", label = "returns", id = "out")
            }
        }
    }

    /** Which scene node a statement is told through. */
    private fun describeNode(node: ActivityNode, d: SceneDraft): String = when {
        // getValue only resolves because SceneDraft registered every callee and throw title from
        // the same parts that buildSteps walks. A node from anywhere else would throw
        // NoSuchElementException.
        node.callee != null -> d.calleeNames.getValue(node.callee!!)
        // The else branch below receives only return nodes, because buildSteps passes only calls,
        // throws and returns, and for those hasReturn is true, so the returns block exists.
        node.kind == "throw" -> d.throwNames.getValue(titleOf(node))
        else -> "returns"
    }

    /** Keeps the ids not seen yet, marking them as seen. */
    private fun MutableSet<String>.filterUnseen(vararg ids: String): List<String> =
        ids.filter { add(it) }

    /** Short name for a node: its title, else its text, else its kind. */
    private fun titleOf(node: ActivityNode): String =
        node.title.ifBlank { node.text.trim() }.ifBlank { node.kind }

    /** Numbers repeated stage names: a second "X" becomes "X (2)". */
    private fun List<StageName>.uniquify(): List<StageName> {
        // seen holds, for each name, how many times it has appeared so far.
        val seen = mutableMapOf<String, Int>()
        // Names Load, Save, Load, Load become Load, Save, Load (2), Load (3); first occurrences
        // keep their original stage object.
        return map { stage ->
            val n = seen.merge(stage.name, 1, Int::plus)!!
            if (n == 1) stage else stage.copy(name = "${stage.name} ($n)")
        }
    }
}
