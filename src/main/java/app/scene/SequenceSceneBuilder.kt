package app.scene

import com.altatix.client.response.SequenceDiagram
import com.altatix.client.response.SequenceFrame
import com.altatix.client.response.SequenceLane
import com.altatix.client.response.SequenceMessage
import com.altatix.client.response.SymbolResponse
import com.altatix.diagram.DiagramSource
import com.altatix.scene.look.BlockLook
import com.altatix.scene.model.BlockShape
import com.altatix.scene.model.CalloutKind
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptCallout
import com.altatix.scene.script.ScriptFlow
import com.altatix.scene.script.ScriptLimits
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptPeek
import com.altatix.scene.script.ScriptStep
import com.altatix.scene.script.ScriptTag
import com.altatix.scene.source.CodeSymbol

/**
 * Turns a sequence diagram into a scene script: one step per message, in order, then a
 * last step showing the whole flow.
 *
 * A call into a known lane gets a block of its own for its callee; `returnId` pairs a
 * call with its return, so the return reuses the call's link and block.
 */
internal object SequenceSceneBuilder {

    fun buildScene(
        diagram: SequenceDiagram,
        symbols: Map<String, CodeSymbol>,
        responses: Map<String, List<SymbolResponse>>,
    ): Scene {
        val lanes = diagram.lanes.associateBy { it.id }
        // Messages naming a lane the diagram lacks are dropped here, before anything is counted or
        // drawn.
        val messages = diagram.messages.filter {
            it.from in lanes && it.to in lanes
        }
        // A trace that only answers makes no calls; there is no play to draw.
        if (messages.all { it.kind == "return" }) {
            // `all` also holds on an empty list, so this throws as well when no message has both
            // ends in known lanes. That keeps `messages.first()` below from failing.
            val name = diagram.label.ifBlank { "This flow" }
            throw StatusException(422, "$name makes no calls to play.")
        }

        val involved = messages.flatMapTo(linkedSetOf()) { listOf(it.from, it.to) }
        val drawnLanes = diagram.lanes.filter { it.id in involved }

        // What kind of thing each lane is: a typed symbol from the index, a file, else the
        // lane's own kind.
        val kinds = drawnLanes.associate { lane ->
            lane.id to classifyLane(lane, responses[lane.file].orEmpty())
        }
        val palette = SceneCompiler.TONES
        // Only lanes that are not external use up palette slots, so external lanes get no tone.
        // The palette wraps: with 5 tones, the 6th internal lane reuses the first.
        val tones = drawnLanes
            .filter { it.kind != "external" }
            .mapIndexed { index, lane -> lane.id to palette[index % palette.size] }
            .toMap()

        val lanesOut = drawnLanes.map { lane ->
            val start = lane.line ?: 1
            ScriptBlock(
                id = lane.id,
                label = lane.label,
                kind = kinds.getValue(lane.id),
                detail = if (lane.kind == "external") lane.role else lane.file.orEmpty(),
                tone = tones[lane.id],
                source = lane.file?.let {
                    DiagramSource(it, start, (lane.endLine ?: start).coerceAtLeast(start))
                },
            )
        }

        // A call into a lane that is not external gets a block of its own for its callee,
        // named for the callee symbol, else for the message label. Calls to an external
        // lane get none.
        val callable = responses.values.flatten().filter { it.callable }
        val calleesById = callable.associateBy { it.id }
        val calls = messages.filter { it.kind != "return" }
        val calleeBlocks = calls.mapNotNull { message ->
            val callee = lanes.getValue(message.to)
            val calleeId = message.calleeId ?: return@mapNotNull null
            if (callee.kind == "external") return@mapNotNull null
            val response = calleesById[calleeId]
            val name = response?.name
                ?: message.label.substringBefore('(').trim().takeIf { it.isNotEmpty() }
                ?: return@mapNotNull null
            val kind = when {
                response?.kind == "constructor" -> "constructor"
                // With no matching response, `owner` is null and not "", so a callee on a lane
                // that is not a file is named a method.
                kinds[callee.id] != "file" && response?.owner != "" -> "method"
                else -> "function"
            }
            // Keyed by message id, so several calls to one callee each map to a block with the
            // same id. The `distinctBy` below keeps the first of them.
            message.id to ScriptBlock(
                id = "callable:$calleeId",
                label = "${callee.label}.$name()",
                kind = kind,
                detail = response?.file ?: callee.label,
                tone = tones[callee.id],
                source = response?.let {
                    DiagramSource(it.file, it.startLine, it.endLine, symbolId = it.id)
                },
            )
        }.toMap()
        val allBlocks = lanesOut + calleeBlocks.values.distinctBy { it.id }

        // The call each return answers, keyed by the return's id.
        val callsByReturn = calls.mapNotNull { call -> call.returnId?.let { it to call } }.toMap()

        // The link endpoints of each message: a call runs to its callee block, else to its
        // callee lane; a matched return shares its call's pair, an unmatched one runs back
        // from `to` to `from`.
        val endpoints = messages.associate { message ->
            val call = callsByReturn[message.id]
            message.id to when {
                // A matched return keeps its call's direction rather than reversing it, so it
                // plays back over the call's own link (see `replace` below).
                call != null -> call.from to (calleeBlocks[call.id]?.id ?: call.to)
                message.kind == "return" -> message.to to message.from
                else -> message.from to (calleeBlocks[message.id]?.id ?: message.to)
            }
        }

        // One link per directed pair the messages cross; repeated pairs share the link.
        val linksByPair = linkedMapOf<Pair<String, String>, ScriptLink>()
        messages.forEach { message ->
            val pair = endpoints.getValue(message.id)
            // A pair whose ends are the same, such as a self-call with no callee block, gets no
            // link. Its step then has no flow. The first message over a pair sets the link's
            // label.
            if (pair.first != pair.second && pair !in linksByPair) {
                linksByPair[pair] = ScriptLink(
                    from = pair.first,
                    to = pair.second,
                    label = if (message.kind == "return" || message.id in calleeBlocks) {
                        ""
                    } else describeCall(message),
                    id = "l${linksByPair.size}",
                )
            }
        }

        val framesById = diagram.frames.associateBy { it.id }
        // Cannot fail: the check above guarantees at least one message that is not a return.
        val entry = drawnLanes.firstOrNull { it.kind == "entry" }?.id ?: messages.first().from

        // Every lane seen so far stays active in the later steps.
        val seen = linkedSetOf<String>()
        val playSteps = messages.map { message ->
            // A return shows the block of the call it answers.
            val callBlock = calleeBlocks[callsByReturn[message.id]?.id ?: message.id]
            val touched = listOfNotNull(message.from, message.to, callBlock?.id).distinct()
            // The entry lane, or else the first sender, is active from the first step on.
            seen.addAll(listOf(entry, message.from, message.to))
            val link = linksByPair[endpoints.getValue(message.id)]
            val flows = link?.let {
                if (message.kind == "async") ScriptFlow(link = it.key(), dots = 1)
                else ScriptFlow(link = it.key(), reverse = message.kind == "return")
            }
            ScriptStep(
                title = narrate(message, lanes),
                body = listOf(describeMessage(message, lanes)),
                focus = touched,
                flows = listOfNotNull(flows),
                tags = if (callBlock == null) listOfNotNull(buildTag(message)) else emptyList(),
                peek = buildPeek(message, lanes, symbols),
                callout = buildCallout(
                    message,
                    message.frames.asReversed().firstNotNullOfOrNull { framesById[it] },
                    lanes,
                ),
                stage = seen.toList() + listOfNotNull(callBlock?.id),
            )
        }

        // A last step shows every block and every link at once.
        val everyBlock = allBlocks.map { it.id }
        val endToEnd = ScriptStep(
            title = "The whole flow",
            body = listOfNotNull(
                "${drawnLanes.size} parts and ${calls.size} calls, from ${diagram.label}.",
                if (diagram.hiddenCalls > 0)
                    "${diagram.hiddenCalls} calls into values and the standard library are not drawn."
                else null,
                if (diagram.dropped > 0)
                    "${diagram.dropped} steps the model drew did not match the code and were left out."
                else null,
            ),
            stage = everyBlock,
            focus = everyBlock,
            flows = linksByPair.values.map { ScriptFlow(link = it.key(), dots = 1) },
            callout = when {
                // Says how the flow was found: from the index, with the diagram's notes, or drawn by AI.
                diagram.source == "index" -> ScriptCallout(
                    kind = CalloutKind.INSIGHT.id,
                    text = "Followed from the call graph: every call that may happen, not one run.",
                )
                // Only the first note reaches the callout; all of them still go to `notes`.
                diagram.notes.isNotEmpty() -> ScriptCallout(
                    kind = CalloutKind.WARN.id,
                    text = diagram.notes.first(),
                )
                else -> ScriptCallout(
                    kind = CalloutKind.INSIGHT.id,
                    text = "Drawn by AI from the code; each arrow was checked against a line of it.",
                )
            },
        )

        val script = SceneScript(
            title = "Flow from ${diagram.label}",
            summary = diagram.summary.ifBlank {
                "What happens when ${diagram.label} runs, one message at a time."
            },
            blocks = allBlocks,
            links = linksByPair.values.toList(),
            steps = playSteps + endToEnd,
            notes = diagram.notes,
        )
        // Looks are keyed by lane id, the same id the lane blocks carry.
        val looks = drawnLanes.associate { lane -> lane.id to lookFor(lane, kinds.getValue(lane.id)) }
        // Sized to every message step plus the closing step.
        val limits = ScriptLimits(script.steps.size)
        return SceneCompiler(OverrideLookProvider(looks), limits = limits).compileScene(script)
    }

    /**
     * The lane whose lines hold the message, matched by file and line. A return may sit
     * in its sender's lane or in its receiver's.
     */
    internal fun findLane(
        message: SequenceMessage,
        lanes: Map<String, SequenceLane>,
    ): SequenceLane? {
        // A return may lie in either lane's lines, so both are tried, sender first.
        val ids = if (message.kind == "return") listOf(message.from, message.to) else listOf(message.from)
        return ids.mapNotNull { lanes[it] }.firstOrNull { lane ->
            val start = lane.line ?: return@firstOrNull false
            // A lane without a start line never matches; one without an end line covers only its
            // start line.
            lane.file == message.file && message.line in start..(lane.endLine ?: start)
        }
    }

    /**
     * A message narrates as who reaches whom, by lane label.
     */
    private fun narrate(
        message: SequenceMessage,
        lanes: Map<String, SequenceLane>,
    ): String {
        val from = laneLabel(lanes, message.from)
        val to = laneLabel(lanes, message.to)
        return when (message.kind) {
            "external" -> "$from reaches $to"
            "return" -> "$from answers $to"
            "async" -> "$from sends to $to"
            "self" -> "$from calls ${describeCall(message)}"
            else -> "$from asks $to"
        }
    }

    private fun describeMessage(
        message: SequenceMessage,
        lanes: Map<String, SequenceLane>,
    ): String {
        val text = when (message.kind) {
            "return" -> {
                val to = laneLabel(lanes, message.to)
                val label = message.label.takeIf { it.isNotBlank() && it != "return" }
                "${laneLabel(lanes, message.from)} answers $to${label?.let { " · $it" }.orEmpty()}"
            }
            // A self-call names its lane once.
            "self" -> "${laneLabel(lanes, message.from)} · ${describeCall(message)}"
            else ->
                "${laneLabel(lanes, message.from)} → ${laneLabel(lanes, message.to)} · ${describeCall(message)}"
        }
        // The note is added after the text as a second sentence.
        return text + message.note.takeIf { it.isNotBlank() }?.let { ". $it" }.orEmpty()
    }

    private fun describeCall(message: SequenceMessage): String =
        // Shows the arguments as a call, unless the label already has parentheses.
        if (message.arguments.isNotBlank() && '(' !in message.label) {
            "${message.label}(${message.arguments})"
        } else message.label

    private fun buildPeek(
        message: SequenceMessage,
        lanes: Map<String, SequenceLane>,
        symbols: Map<String, CodeSymbol>,
    ): ScriptPeek? {
        findLane(message, lanes)?.let { lane ->
            return ScriptPeek(block = lane.id, startLine = message.line)
        }
        // Else peek into the calling symbol, when its lines hold the message.
        val caller = symbols[message.callerId] ?: return null
        // The message's line must fall inside the caller's span, in the same file, or there is no
        // peek.
        if (caller.file != message.file || message.line !in caller.startLine..caller.endLine) return null
        val lane = if (message.kind == "return") {
            // A return from an external lane has no code to show there, so the peek goes to the
            // receiver.
            if (lanes[message.from]?.kind == "external") message.to else message.from
        } else message.from
        return ScriptPeek(
            block = lane,
            startLine = message.line,
            source = DiagramSource(
                file = caller.file,
                startLine = caller.startLine,
                endLine = caller.endLine,
                symbolId = caller.id,
            ),
        )
    }

    private fun buildTag(message: SequenceMessage): ScriptTag? {
        // "save(user)" gives "save"; a label starting with "(" gives an empty name and no tag.
        val name = message.label.substringBefore('(').trim()
        if (message.kind == "return" || name.isEmpty()) return null
        val self = message.kind == "self"
        val text = "${if (self) "↻ " else ""}$name()"
        // The limit counts the "↻ " prefix and the "()". A 26-letter name gives 28 characters and
        // still fits.
        if (text.length > 28) return null
        return ScriptTag(
            block = message.to,
            text = text,
            tone = if (self) "muted" else "blue",
        )
    }

    private fun buildCallout(
        message: SequenceMessage,
        frame: SequenceFrame?,
        lanes: Map<String, SequenceLane>,
    ): ScriptCallout? {
        if (frame != null) {
            val say = when (frame.kind) {
                "loop" -> "Inside a loop (${frame.label}): these calls repeat on each turn; they are drawn once."
                "opt" -> "Only sometimes: ${frame.label}."
                "par" -> "These run alongside each other: ${frame.label}."
                else -> "Only when ${frame.label}."
            }
            return ScriptCallout(kind = CalloutKind.INSIGHT.id, text = say)
        }
        val to = lanes[message.to]
        if (to?.kind == "external" && message.kind != "return") {
            return ScriptCallout(
                kind = CalloutKind.INSIGHT.id,
                text = "${laneLabel(lanes, message.to)} is outside this folder (${to.role}): what happens there is not followed.",
            )
        }
        if (message.kind == "async") {
            return ScriptCallout(
                kind = CalloutKind.INSIGHT.id,
                text = "Sent and not waited for: ${laneLabel(lanes, message.from)} carries on without an answer.",
            )
        }
        return null
    }

    /**
     * What a lane is. An external lane goes by its role. Otherwise a non-callable symbol
     * with a known look, named like the lane and spanning its line, gives its kind; a
     * function owned by the lane's label and starting at its line makes it a file; else
     * the lane's own kind stands.
     */
    private fun classifyLane(
        lane: SequenceLane,
        responses: List<SymbolResponse>,
    ): String {
        if (lane.kind == "external") {
            // "http" always maps to "gateway". Any other role is kept only if the factory knows
            // it, else the lane's kind stands.
            return if (lane.role == "http") "gateway"
            else lane.role.takeIf { DefaultLookProvider.lookup(it) != null } ?: lane.kind
        }
        val typed = responses.firstOrNull { response ->
            val start = lane.line ?: 0
            !response.callable && response.name == lane.label &&
                response.kind in DefaultLookProvider.getCodeLooks() &&
                start in response.startLine..response.endLine
        }
        if (typed != null) return typed.kind
        // The lane becomes a file only when a function owned by the lane's label starts on the
        // lane's own line.
        return if (responses.any {
                it.kind == "function" && it.startLine == lane.line && it.owner == lane.label
            }
        ) "file" else lane.kind
    }

    private fun lookFor(lane: SequenceLane, kind: String): BlockLook = when {
        // First match wins. An external lane classed "file" skips the file sheet, so it reaches
        // the code looks and then the external branch.
        kind == "object" -> BlockLook(shape = BlockShape.STACK, tone = "orange", glyph = "object", height = 2)
        kind == "interface" -> BlockLook(shape = BlockShape.SHEET, tone = "purple", glyph = "interface", height = 2)
        kind == "file" && lane.kind != "external" ->
            BlockLook(shape = BlockShape.SHEET, tone = "muted", glyph = "file", height = 2)
        kind in DefaultLookProvider.getCodeLooks() -> DefaultLookProvider.getCodeLooks().getValue(kind)
        lane.role == "user" -> BlockLook(shape = BlockShape.BOX, tone = "pink", glyph = "user", height = 2)
        lane.kind == "entry" -> BlockLook(shape = BlockShape.BOX, tone = "green", glyph = "start", height = 3)
        lane.kind == "external" -> when (lane.role) {
            "database" -> BlockLook(BlockShape.CYLINDER, "green", "database", 2)
            "queue" -> BlockLook(BlockShape.QUEUE, "orange", "queue", 1)
            "cache" -> BlockLook(BlockShape.CYLINDER, "purple", "cache", 2)
            "http" -> BlockLook(BlockShape.BOX, "purple", "gateway", 2)
            "file" -> BlockLook(BlockShape.CYLINDER, "yellow", "storage", 2)
            else -> BlockLook(BlockShape.BOX, "muted", "server", 2)
        }
        else -> BlockLook(shape = BlockShape.BOX, tone = "blue", glyph = "class", height = 2)
    }

    /**
     * An id with no lane shows as the id itself.
     */
    private fun laneLabel(lanes: Map<String, SequenceLane>, id: String): String =
        lanes[id]?.label ?: id
}
