/*
 * Turns the activity diagram of one function into a staged SceneScript, and through SceneCompiler
 * into a Scene. script rejects unreadable diagrams and cuts the function into at most MOST_PHASES
 * parts, each given a unique stage name. It then builds one Cast, which holds every block and
 * link, and passes it to beats. beats walks the parts in order: an opening beat for callers, then
 * per stage one beat for each distinct call, return or throw, or a single stage beat, and finally
 * a summary beat. When the fine telling runs past MOST_BEATS, it is built again in coarse mode,
 * which gives one beat per stage.
 */
package com.altatix.scene.function

import com.altatix.client.response.ActivityDiagram
import com.altatix.client.response.ActivityNode
import com.altatix.diagram.DiagramSource
import com.altatix.scene.SceneException
import com.altatix.scene.look.Looks
import com.altatix.scene.model.CalloutKind
import com.altatix.scene.model.Scene
import com.altatix.scene.model.SceneView
import com.altatix.scene.script.SceneCompiler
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

/** A function becoming a script: its entry, its stages, its callers, and what it calls. */
object FunctionRelays {
    /** Most stages a function is cut into. */
    const val MOST_PHASES = 6

    /** Above this many callers, all but the first few share one box. */
    const val MOST_CALLERS = 6

    /** Above this many distinct throws, all but the first few share one box. */
    const val MOST_THROWS = 3

    /** Beats above this re-tell the function at coarser grain. */
    const val MOST_BEATS = 40

    /**
     * Block id of the function itself; every link in the scene starts or ends here.
     */
    private const val FN = "fn"
    /**
     * Block id shared by all return nodes; blockOf falls back to it for any node that is neither a
     * call nor a throw.
     */
    private const val RETURNS = "returns"

    /**
     * Hands SceneCompiler the same step and phase caps that script and FunctionParts work within.
     */
    private val LIMITS = ScriptLimits(steps = MOST_BEATS, phases = MOST_PHASES)

    /** [kinds] maps symbol ids to block kinds; ids without a known look are drawn as functions. */
    fun scene(
        diagram: ActivityDiagram,
        source: String?,
        callers: List<CodeSymbol>,
        callees: Map<String, CodeSymbol>,
        kinds: Map<String, String> = emptyMap(),
    ): Scene =
        SceneCompiler(Looks, limits = LIMITS)
            .scene(script(diagram, source, callers, callees, kinds))

    /**
     * Builds the script without compiling it; scene is this plus SceneCompiler.
     */
    fun script(
        diagram: ActivityDiagram,
        source: String?,
        callers: List<CodeSymbol>,
        callees: Map<String, CodeSymbol>,
        kinds: Map<String, String> = emptyMap(),
    ): SceneScript {
        // A supported diagram whose only nodes are start and end still fails here, since there is
        // nothing to tell.
        if (!diagram.supported || diagram.nodes.none { it.kind != "start" && it.kind != "end" }) {
            // Reports 422, naming the label or "This function" and the first diagram note, else a
            // generic reason.
            throw SceneException(
                422,
                "${diagram.label.ifBlank { "This function" }} cannot be told as a relay: ${diagram.notes.firstOrNull() ?: "its steps could not be read"}.",
            )
        }

        // The source is split into lines for FunctionParts, or passed as null when there is no
        // source.
        val parts = FunctionParts.cut(diagram, source?.lines(), MOST_PHASES)
        // The flag is true only for the first part, and only when there are several; uniquely then
        // numbers clashing stage names.
        val stages = uniquely(
            parts.mapIndexed { index, part ->
                FunctionNames.of(part, index == 0 && parts.size > 1)
            },
        )
        // One Cast serves both tellings, so block and link ids are identical whichever one is
        // kept.
        val cast = Cast(diagram, callers, callees, parts, kinds)

        // Too many beats: tell it again by stage only.
        val fine = beats(diagram, parts, stages, cast, coarse = false)
        // The fine telling is always built first; the coarse one is built only when the fine one
        // has more than MOST_BEATS steps.
        val steps = if (fine.size <= MOST_BEATS) fine else beats(diagram, parts, stages, cast, coarse = true)

        // Phases pair each part with the stage name at the same index; stages was mapped from
        // parts, so both lists have one entry per part.
        return SceneScript(
            title = diagram.label.ifBlank { "Function" },
            summary = "What ${diagram.label.ifBlank { "it" }} does, stage by stage, and what it reaches.",
            blocks = cast.blocks,
            links = cast.links,
            steps = steps,
            zones = listOfNotNull(
                cast.callerIds.takeIf { it.isNotEmpty() }
                    ?.let { ScriptZone("callers", "Callers", it, "muted") },
            ),
            phases = parts.mapIndexed { index, part ->
                ScriptPhase(
                    name = stages[index].name,
                    verb = stages[index].verb,
                    does = stages[index].does,
                    source = DiagramSource(diagram.file, part.from, part.to, diagram.symbolId),
                )
            },
            view = SceneView.RELAY.id,
            notes = listOf("Read from the code: every call it could make, not a run.") + diagram.notes,
        )
    }

    /**
     * Produces the ordered steps: the caller beat, the stage beats, then the summary beat; coarse
     * skips per-node beats, so each stage falls through to its single summary beat.
     */
    private fun beats(
        diagram: ActivityDiagram,
        parts: List<FunctionPart>,
        stages: List<StageName>,
        cast: Cast,
        coarse: Boolean,
    ): List<ScriptStep> {
        val steps = mutableListOf<ScriptStep>()
        // Ids already introduced by an earlier step; coming uses it so that each block is added at
        // most once across all steps.
        val onStage = HashSet<String>()
        // Name used in prose and logs when the diagram has no label.
        val fn = diagram.label.ifBlank { "the function" }

        /** Keeps only the ids not yet on stage, and marks them on stage. */
        fun coming(vararg ids: String): List<String> =
            ids.filter(onStage::add)

        // The opening beat: who reaches the function.
        steps += ScriptStep(
            title = if (cast.callerIds.isEmpty()) "Nothing in the index calls it" else "Who calls it",
            body = listOf(
                if (cast.callerIds.isEmpty()) {
                    "$fn is where a flow starts: an entry point, a handler, or code only a framework calls."
                } else {
                    "$fn is reached from here."
                },
            ),
            add = coming(FN, *cast.callerIds.toTypedArray()),
            focus = listOf(FN),
            flows = cast.links.filter { it.to == FN }.map { ScriptFlow(it.key(), dots = 1) },
            peek = ScriptPeek(block = FN, startLine = diagram.startLine, endLine = diagram.startLine),
            log = ScriptLog(
                subject = fn,
                outcome = when {
                    // callerIds is empty only when there are no callers, because Cast adds one id
                    // per shown caller plus one for the overflow box.
                    cast.callerIds.isEmpty() -> "nothing calls it"
                    // Counts the full callers list, not callerIds: with 8 callers, callerIds holds
                    // 6 ids but the log says "called from 8 places".
                    cast.callers.size == 1 -> "called from 1 place"
                    else -> "called from ${cast.callers.size} places"
                },
            ),
            short = if (cast.callerIds.isEmpty()) "entry point" else "called",
        )

        // Stages are told in order, and each stage's beats carry its name as their phase.
        parts.forEachIndexed { index, part ->
            val stage = stages[index]
            // Step count before this stage; used to find the stage's first beat and to tell
            // whether the stage produced any beat.
            val opening = steps.size
            // Only calls, returns and throws get beats; other nodes are covered only by the stage
            // summary.
            val notable = part.nodes.filter { it.callee != null || it.kind == "return" || it.kind == "throw" }
            // Repeats collapse: two calls to the same callee, or two returns that both read
            // "null", give one beat.
            val told = if (coarse) emptyList() else
                notable.distinctBy { it.callee ?: "${it.kind}:${reading(it)}" }

            // One beat per told node, in the order the nodes appear within the part.
            told.forEach { node ->
                val block = blockOf(node, cast)
                // Cast links FN to every block that blockOf can return, so this lookup finds the
                // node's link.
                val link = cast.links.first { it.from == FN && it.to == block }
                // Counted within this part only: three calls to the same callee here give "calls
                // it 3 times".
                val calls = part.nodes.count { it.callee == node.callee && it.callee != null }
                // Only the first step of a stage says what the stage does.
                val opens = steps.size == opening
                // Only throw links are marked expected, so throw beats draw no flow; call flows
                // are two-way, while return flows are not.
                steps += ScriptStep(
                    title = reading(node),
                    body = listOfNotNull(stage.does.takeIf { opens }),
                    add = coming(block),
                    focus = listOf(block),
                    flows = if (link.expected) emptyList() else listOf(ScriptFlow(link.key(), both = node.callee != null)),
                    // Scrolls to the lines of the node itself.
                    peek = ScriptPeek(block = FN, startLine = node.line, endLine = node.endLine.coerceAtLeast(node.line)),
                    log = ScriptLog(
                        subject = node.text.trim().ifEmpty { reading(node) },
                        outcome = when {
                            // A callee with a blank label is logged as "calls it".
                            node.callee != null -> if (calls > 1) "calls it $calls times" else "calls ${node.calleeLabel?.takeIf { it.isNotBlank() } ?: "it"}"
                            node.kind == "throw" -> "may throw"
                            // A return before the last stage leaves early.
                            index < parts.lastIndex -> "may return early"
                            else -> "returns"
                        },
                        mark = when {
                            // Marks go ok for calls, error for throws, warn for early returns and
                            // ok for the final return, matching the outcomes above.
                            node.callee != null -> "ok"
                            node.kind == "throw" -> "error"
                            index < parts.lastIndex -> "warn"
                            else -> "ok"
                        },
                    ),
                    short = reading(node),
                    phase = stage.name,
                )
            }

            // In fine mode, a stage with any notable node has already been told; only empty
            // stages, and every stage in coarse mode, fall through.
            if (steps.size > opening) return@forEachIndexed
            // The distinct blocks this stage reaches, used to introduce and focus all of them in
            // one beat.
            val points = notable.map { node -> blockOf(node, cast) }.distinct()
            // The stage's first node becomes the log subject.
            val first = part.nodes.first()
            // The stage beat focuses the function itself when the stage reaches no block.
            steps += ScriptStep(
                title = stage.name,
                body = listOf(stage.does),
                add = coming(*points.toTypedArray()),
                focus = points.ifEmpty { listOf(FN) },
                flows = points.map { block ->
                    cast.links.first { it.from == FN && it.to == block }
                }.filterNot(ScriptLink::expected).map { ScriptFlow(it.key(), dots = 1) },
                // The stage's span, kept inside the function.
                peek = ScriptPeek(block = FN, startLine = part.from.coerceAtLeast(diagram.startLine), endLine = part.to.coerceAtMost(diagram.endLine).coerceAtLeast(part.from)),
                log = ScriptLog(
                    subject = first.text.trim().ifEmpty { reading(first) },
                    outcome = if (part.nodes.size == 1) stage.verb else "${part.nodes.size} steps",
                    mark = "plain",
                ),
                short = stage.name,
                phase = stage.name,
            )
        }

        // One way out for returning, plus each distinct throw block: 5 distinct throws give
        // throw1, throw2 and throw-more, so with a return, outs is 4.
        val outs = (if (cast.returns) 1 else 0) + cast.throwBlock.values.distinct().size
        // The closing beat adds no blocks, focuses every block and flows each link from FN that is
        // not marked expected.
        steps += ScriptStep(
            title = "The whole picture",
            body = listOf(
                "${parts.size} ${if (parts.size == 1) "stage" else "stages"} · ${cast.calleeBlock.size} ${if (cast.calleeBlock.size == 1) "call" else "calls"} into the project · $outs ${if (outs == 1) "way" else "ways"} out",
            ),
            focus = cast.blocks.map(ScriptBlock::id),
            flows = cast.links.filter { it.from == FN && !it.expected }.map { ScriptFlow(it.key(), dots = 1) },
            callout = ScriptCallout(CalloutKind.INSIGHT.id, "Read from the code: every call it could make, not a run."),
            peek = ScriptPeek(block = FN),
            log = ScriptLog(subject = fn, outcome = "${parts.size} ${if (parts.size == 1) "stage" else "stages"} · ${cast.calleeBlock.size} ${if (cast.calleeBlock.size == 1) "call" else "calls"} into the project · $outs ${if (outs == 1) "way" else "ways"} out"),
            short = "the whole picture",
        )
        // Steps are returned in telling order: the caller beat, then stages in part order, then
        // the summary.
        return steps
    }

    /**
     * Maps a node to its block id; both getValue lookups hold because Cast registered every callee
     * and every throw reading from these same nodes.
     */
    private fun blockOf(node: ActivityNode, cast: Cast): String = when {
        node.callee != null -> cast.calleeBlock.getValue(node.callee!!)
        // Throws are keyed by reading, the same key Cast uses, so overflow throws resolve to
        // throw-more.
        node.kind == "throw" -> cast.throwBlock.getValue(reading(node))
        else -> RETURNS
    }

    /** A node's title, else its text, else its kind. */
    private fun reading(node: ActivityNode): String =
        node.title.ifBlank { node.text.trim() }.ifBlank { node.kind }

    /** Numbers repeated stage names so each one stays distinct. */
    private fun uniquely(names: List<StageName>): List<StageName> {
        // Occurrences of each name seen so far.
        val seen = HashMap<String, Int>()
        return names.map {
            // merge returns the running count: names Validate, Validate and Save become Validate,
            // "Validate (2)" and Save.
            val count = seen.merge(it.name, 1, Int::plus)!!
            when {
                count == 1 -> it
                else -> it.copy(name = "${it.name} ($count)")
            }
        }
    }

    /** The scene's blocks and links, and which block each call, throw and return lands in. */
    private class Cast(
        diagram: ActivityDiagram,
        val callers: List<CodeSymbol>,
        callees: Map<String, CodeSymbol>,
        parts: List<FunctionPart>,
        kinds: Map<String, String>,
    ) {
        /**
         * Blocks in the order they were added: function, callers, callees, throws, return.
         */
        val blocks = mutableListOf<ScriptBlock>()
        val links = mutableListOf<ScriptLink>()
        /**
         * Ids of the caller blocks and the overflow box, which form the callers zone.
         */
        val callerIds = mutableListOf<String>()
        /**
         * Maps callee id to block id in first-call order.
         */
        val calleeBlock = linkedMapOf<String, String>()
        /**
         * Maps a throw reading to its block id; several readings can share throw-more.
         */
        val throwBlock = linkedMapOf<String, String>()
        /**
         * Whether any return node exists; decides whether the RETURNS block and link exist.
         */
        val returns: Boolean

        init {
            /** The symbol's kind when it has a look, else a plain function. */
            fun kind(id: String): String =
                kinds[id]?.takeIf { it in Looks.TYPES } ?: "function"

            // All nodes of all parts, so callees and throws are numbered across the whole
            // function.
            val nodes = parts.flatMap { it.nodes }
            blocks += ScriptBlock(
                id = FN,
                label = diagram.label.ifBlank { "function" },
                kind = kind(diagram.symbolId),
                detail = "${diagram.file}:${diagram.startLine}",
                source = DiagramSource(diagram.file, diagram.startLine, diagram.endLine, diagram.symbolId),
            )

            // With 8 callers, the first 5 get blocks and the other 3 share one box; exactly 6
            // callers are all shown.
            val shown = if (callers.size > MOST_CALLERS) callers.take(MOST_CALLERS - 1) else callers
            shown.forEachIndexed { index, caller ->
                val id = "caller${index + 1}"
                blocks += ScriptBlock(
                    id = id,
                    label = caller.label,
                    kind = kind(caller.id),
                    detail = "Calls ${diagram.label}.",
                    tone = "muted",
                    source = DiagramSource(caller.file, caller.startLine, caller.endLine, caller.id),
                )
                // Caller links run into FN, keyed in1, in2 and so on in caller order.
                links += ScriptLink(id, FN, "calls", "in${index + 1}")
                callerIds += id
            }
            // Lists the hidden callers with file and line in the box's detail.
            callers.drop(shown.size).takeIf { it.isNotEmpty() }?.let {
                blocks += ScriptBlock(
                    id = "callers-more",
                    label = "${it.size} more callers",
                    kind = "box",
                    detail = it.joinToString("; ") { caller -> "${caller.label} (${caller.file}:${caller.startLine})" },
                    tone = "muted",
                )
                // The overflow box gets a single link, keyed in-more.
                links += ScriptLink("callers-more", FN, "call", "in-more")
                callerIds += "callers-more"
            }

            // One block per distinct callee.
            val called = nodes.filter { it.callee != null }.distinctBy { it.callee }
            // Callee blocks are numbered in first-call order across all parts.
            called.forEachIndexed { index, it ->
                val id = "callee${index + 1}"
                val symbol = callees[it.callee]
                calleeBlock[it.callee!!] = id
                // Label preference: the call's own label when not blank, then the indexed symbol's
                // label, then the raw callee id.
                val subject = it.calleeLabel?.takeIf(String::isNotBlank) ?: symbol?.label ?: it.callee!!
                // The look comes from the callee id in kinds, as for callers, and falls back to
                // "function".
                val calleeKind = kind(it.callee!!)
                // A callee without an indexed symbol gets no source and points at the call line
                // instead.
                blocks += ScriptBlock(
                    id = id,
                    label = subject,
                    kind = calleeKind,
                    detail = symbol?.let { "${it.file}:${it.startLine}" }
                        ?: "Called at line ${it.line}.",
                    source = symbol?.let {
                        DiagramSource(it.file, it.startLine, it.endLine, it.id)
                    },
                )
                // Links to callees are keyed call1, call2 and so on, in the same order as the
                // blocks.
                links += ScriptLink(FN, id, "calls", "call${index + 1}")
            }

            val thrown = nodes.filter { it.kind == "throw" }.map(::reading).distinct()
            // With 3 distinct throws all are shown; with 4, the first 2 are shown and the other 2
            // share throw-more.
            val surfaced = if (thrown.size > MOST_THROWS) thrown.take(MOST_THROWS - 1) else thrown
            surfaced.forEachIndexed { index, title ->
                val id = "throw${index + 1}"
                throwBlock[title] = id
                blocks += ScriptBlock(id, title, "throw", "One way it fails.")
                // Marked expected, so beats draw no flows along throw links.
                links += ScriptLink(FN, id, "may throw", "fail${index + 1}", expected = true)
            }
            // Every overflow reading maps to throw-more, so blockOf still resolves it.
            thrown.drop(surfaced.size).takeIf { it.isNotEmpty() }?.let { spare ->
                spare.forEach { throwBlock[it] = "throw-more" }
                blocks += ScriptBlock("throw-more", "${spare.size} more ways to fail", "throw", spare.joinToString("; "))
                links += ScriptLink(FN, "throw-more", "may throw", "fail-more", expected = true)
            }

            // Assigned in init because it is a val with no initializer; it must come before the
            // block below reads it.
            returns = nodes.any { it.kind == "return" }
            if (returns) {
                val delivered = nodes.filter { it.kind == "return" }.map(::reading).distinct()
                // A single distinct return reading becomes the label; several are listed in the
                // detail under "Returns".
                blocks += ScriptBlock(
                    id = RETURNS,
                    label = delivered.singleOrNull() ?: "Returns",
                    kind = "return",
                    detail = delivered.singleOrNull()?.let { "What it hands back." } ?: delivered.joinToString("; "),
                )
                // Created only when a return node exists, which is exactly when beats can ask
                // blockOf for RETURNS.
                links += ScriptLink(FN, RETURNS, "returns", "out")
            }
        }
    }
}
