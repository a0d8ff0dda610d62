/*
 * Builds an animated scene from a sequence diagram: lanes become blocks, each message becomes one
 * step, and a final step shows the whole flow. The entry method filters messages, derives a kind,
 * tone and look for each lane, adds one block per distinct called symbol, and merges each call
 * with its reply onto one shared link. The private helpers fill in each step's title, body, badge,
 * source peek and callout. SceneCompiler then turns the assembled SceneScript into the Scene.
 */
package com.altatix.scene.sequence

import com.altatix.client.response.SequenceDiagram
import com.altatix.client.response.SequenceFrame
import com.altatix.client.response.SequenceLane
import com.altatix.client.response.SequenceMessage
import com.altatix.client.response.SymbolResponse
import com.altatix.diagram.DiagramSource
import com.altatix.scene.SceneException
import com.altatix.scene.look.BlockLook
import com.altatix.scene.look.Looks
import com.altatix.scene.look.OwnLooks
import com.altatix.scene.model.BlockShape
import com.altatix.scene.model.CalloutKind
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneCompiler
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

/** Turns a sequence diagram into a scene: lanes and called methods become blocks, messages become steps. */
object SequenceScenes {

	/**
	 * [methods] maps caller ids to their declarations, used to point a step at its source. [outlines] maps
	 * file paths to their declarations; called methods become blocks, and call and reply arrows point at them.
	 */
	fun scene(
		diagram: SequenceDiagram,
		methods: Map<String, CodeSymbol> = emptyMap(),
		outlines: Map<String, List<SymbolResponse>> = emptyMap(),
	): Scene {
		// Lanes are looked up by id here and later, so a duplicate id keeps only its last lane.
		val lanes = diagram.lanes.associateBy { it.id }
		// Messages that name an unknown lane at either end are dropped before anything is counted
		// or drawn.
		val messages = diagram.messages.filter { it.from in lanes && it.to in lanes }

		// `all` is also true for an empty list, so a diagram with no usable messages is rejected
		// too; this is also why `messages.first()` below cannot fail.
		if (messages.all { it.kind == "return" }) {
			val sequence = diagram.label.ifBlank { "This flow" }
			throw SceneException(422, "$sequence makes no calls to play.")
		}

		// Only lanes touched by a kept message are drawn, and they keep the diagram's order.
		val used = messages.flatMap { listOf(it.from, it.to) }.toSet()
		val shownLanes = diagram.lanes.filter { it.id in used }
		val name = { id: String -> lanes[id]?.label ?: id }
		// Resolved once per lane, because both the block kind and the look below depend on it.
		val kinds = shownLanes.associate { it.id to declaration(it, outlines[it.file].orEmpty()) }

		val palette = SceneCompiler.PHASE_TONES
		// External lanes get no tone; the others cycle through the palette, so with four tones the
		// fifth non-external lane reuses the first.
		val tones = shownLanes.filter { it.kind != "external" }.withIndex()
			.associate { (index, lane) -> lane.id to palette[index % palette.size] }

		val blocks = shownLanes.map { lane ->
			val start = lane.line ?: 1
			val source = lane.file?.let { DiagramSource(it, start, lane.endLine?.coerceAtLeast(start) ?: start) }
			ScriptBlock(
				lane.id,
				lane.label,
				kinds.getValue(lane.id),
				detail = if (lane.kind == "external") lane.role else lane.file ?: "",
				tone = tones[lane.id],
				source = source,
			)
		}

		// Only callable declarations, keyed by symbol id, so a message's calleeId can find its
		// name and span.
		val declarations = outlines.values.flatten().filter { it.callable }.associateBy { it.id }
		val calls = messages.filter { it.kind != "return" }
		// Maps a call's message id to a block for the called method; calls to external lanes,
		// calls without a calleeId, and calls with no usable name get none and point at the lane
		// instead.
		val callees = calls.mapNotNull { message ->
			val lane = lanes.getValue(message.to)
			val symbol = message.calleeId ?: return@mapNotNull null
			if (lane.kind == "external") return@mapNotNull null
			val declaration = declarations[symbol]
			// Without a declaration the name is taken from the label before its parenthesis:
			// "save(user)" gives "save".
			val label = declaration?.name
				?: message.label.substringBefore('(').trim().takeIf(String::isNotEmpty)
				?: return@mapNotNull null
			val kind =
				if (declaration?.kind == "constructor") "constructor"
				else if (kinds[lane.id] == "file" || declaration?.owner == "") "function"
				else "method"
			val source = declaration?.let { DiagramSource(it.file, it.startLine, it.endLine, symbolId = it.id) }
			// The block id depends only on the symbol, so repeated calls to one method share a
			// block.
			message.id to ScriptBlock(
				"callable:$symbol",
				"${lane.label}.$label()",
				kind,
				detail = source?.file ?: lane.label,
				tone = tones[lane.id],
				source = source,
			)
		}.toMap()
		// Keeps the first block for each symbol id, so the scene holds one block per called
		// method.
		val methodBlocks = callees.values.distinctBy { it.id }

		// Maps a reply's message id to the call it answers.
		val answered = calls.mapNotNull { call -> call.returnId?.let { it to call } }.toMap()
		// Every path runs from caller to callee, so a call and its reply share one link; replies
		// are played on it in reverse.
		val paths = messages.associate { message ->
			message.id to if (answered[message.id] != null) {
				val call = answered.getValue(message.id)
				val method = callees[call.id]
				call.from to (method?.id ?: call.to)
			} else if (message.kind == "return") {
				message.to to message.from
			} else {
				val method = callees[message.id]
				message.from to (method?.id ?: message.to)
			}
		}
		// Keeps insertion order, so link ids l0, l1 follow the first message that used each path.
		val links = LinkedHashMap<Pair<String, String>, ScriptLink>()
		messages.forEach { message ->
			val path = paths.getValue(message.id)
			// A path that starts and ends on one id, such as a self call with no method block,
			// gets no link.
			if (path.first != path.second) {
				links.getOrPut(path) {
					// The first message on a path sets the label; replies and calls drawn through
					// a method block leave it empty.
					ScriptLink(
						path.first,
						path.second,
						if (message.kind == "return" || callees.containsKey(message.id)) ""
						else call(message),
						id = "l${links.size}",
					)
				}
			}
		}
		val frames = diagram.frames.associateBy { it.id }
		// Falls back to the sender of the first message when no lane is marked as the entry.
		val entry = shownLanes.firstOrNull { it.kind == "entry" }?.id ?: messages.first().from
		// Grows across steps, so each step's stage keeps every lane shown so far, while method
		// blocks appear only on their own step.
		val shown = linkedSetOf<String>()

		val steps = messages.map { message ->
			val answeringCall = answered[message.id]
			val calledMessage = answeringCall?.id ?: message.id
			val method = callees[calledMessage]
			val touched = listOfNotNull(message.from, message.to, method?.id).distinct()
			shown += listOf(entry, message.from, message.to)
			val link = links[paths.getValue(message.id)]
			ScriptStep(
				title = when (message.kind) {
					"return" -> "${name(message.from)} answers ${name(message.to)}"
					"self" -> "${name(message.from)} calls ${call(message)}"
					"external" -> "${name(message.from)} reaches ${name(message.to)}"
					"async" -> "${name(message.from)} sends to ${name(message.to)}"
					else -> "${name(message.from)} asks ${name(message.to)}"
				},
				body = listOf(words(message, name)),
				stage = shown.toList() + listOfNotNull(method?.id),
				flows = link?.let {
					// Async sends play as a dotted flow; replies run the shared link backwards.
					listOf(
						if (message.kind == "async") ScriptFlow(it.key(), dots = 1)
						else ScriptFlow(it.key(), reverse = message.kind == "return"),
					)
				}.orEmpty(),
				tags = if (method == null) listOfNotNull(badge(message)) else emptyList(),
				peek = peek(message, lanes, methods),
				callout = callout(message, message.frames.asReversed().firstNotNullOfOrNull(frames::get), lanes, name),
				focus = touched,
			)
		}.toMutableList()

		// The closing step stages and focuses every block and plays every link.
		steps += ScriptStep(
			title = "The whole flow",
			body = listOfNotNull(
				"${shownLanes.size} parts and ${calls.size} calls, from ${diagram.label}.",
				diagram.hiddenCalls.takeIf { it > 0 }?.let { "$it calls into values and the standard library are not drawn." },
				diagram.dropped.takeIf { it > 0 }?.let { "$it steps the model drew did not match the code and were left out." },
			),
			stage = blocks.map(ScriptBlock::id) + methodBlocks.map(ScriptBlock::id),
			focus = blocks.map(ScriptBlock::id) + methodBlocks.map(ScriptBlock::id),
			flows = links.values.map { ScriptFlow(it.key(), dots = 1) },
			callout = if (diagram.source == "index")
				ScriptCallout(CalloutKind.INSIGHT.id, "Followed from the call graph: every call that may happen, not one run.")
			else
				diagram.notes.firstOrNull()?.let { ScriptCallout(CalloutKind.WARN.id, it) }
					?: ScriptCallout(CalloutKind.INSIGHT.id, "Drawn by AI from the code; each arrow was checked against a line of it."),
		)

		val script = SceneScript(
			title = "Flow from ${diagram.label}",
			summary = diagram.summary.ifBlank { "What happens when ${diagram.label} runs, one message at a time." },
			blocks = blocks + methodBlocks,
			links = links.values.toList(),
			steps = steps,
			notes = diagram.notes,
		)
		val looks = shownLanes.associate { it.id to look(it, kinds.getValue(it.id)) }
		// The step limit is set to this script's own step count.
		return SceneCompiler(OwnLooks(looks), limits = ScriptLimits(steps = script.steps.size)).scene(script)
	}

	/**
	 * Finds the lane whose declared span holds the message's line in the same file; for a reply
	 * the sender is tried before the receiver. A lane without a line never matches.
	 */
	internal fun sourceLane(message: SequenceMessage, lanes: Map<String, SequenceLane>): SequenceLane? {
		val candidates = if (message.kind == "return") listOf(message.from, message.to) else listOf(message.from)
		return candidates.mapNotNull { lanes[it] }.firstOrNull { lane ->
			val start = lane.line ?: return@firstOrNull false
			lane.file == message.file && start <= message.line && message.line <= (lane.endLine ?: start)
		}
	}

	private fun peek(
		message: SequenceMessage,
		lanes: Map<String, SequenceLane>,
		methods: Map<String, CodeSymbol>,
	): ScriptPeek? {
		// A containing lane wins; otherwise the caller's declaration is used, but only when it
		// holds the message's line.
		sourceLane(message, lanes)?.let { return ScriptPeek(block = it.id, startLine = message.line) }
		val method = methods[message.callerId] ?: return null
		if (method.file != message.file || message.line !in method.startLine..method.endLine) return null
		// A reply coming from an external lane is shown on the lane that receives it.
		val lane = if (message.kind == "return" && lanes[message.from]?.kind == "external") message.to else message.from
		return ScriptPeek(lane, message.line, source = DiagramSource(method.file, method.startLine, method.endLine, symbolId = method.id))
	}

	/**
	 * Counts the whole tag text, including any loop prefix and the "()".
	 */
	private const val BADGE = 28

	/** Labels longer than [BADGE] characters get no badge. */
	private fun badge(message: SequenceMessage): ScriptTag? {
		val label = message.label.substringBefore('(').trim()
		if (message.kind == "return" || label.isEmpty()) return null
		// Self calls get a loop arrow and a muted tone, so their label can be at most 24
		// characters.
		val prefix = if (message.kind == "self") "\u21bb " else ""
		val text = "$prefix$label()"
		return text.takeIf { it.length <= BADGE }?.let {
			ScriptTag(message.to, it, if (message.kind == "self") "muted" else "blue")
		}
	}

	/** Explains the innermost frame around a message, a call leaving the folder, or an unanswered send. */
	private fun callout(
		message: SequenceMessage,
		frame: SequenceFrame?,
		lanes: Map<String, SequenceLane>,
		name: (String) -> String,
	): ScriptCallout? = when {
		// The order of checks matters: a frame outranks an external target, which outranks an
		// async send.
		frame != null -> ScriptCallout(CalloutKind.INSIGHT.id, when (frame.kind) {
			"opt" -> "Only sometimes: ${frame.label}."
			"loop" -> "Inside a loop (${frame.label}): these calls repeat on each turn; they are drawn once."
			"par" -> "These run alongside each other: ${frame.label}."
			else -> "Only when ${frame.label}."
		})
		lanes[message.to]?.kind == "external" && message.kind != "return" -> ScriptCallout(CalloutKind.INSIGHT.id, "${name(message.to)} is outside this folder (${lanes.getValue(message.to).role}): what happens there is not followed.")
		message.kind == "async" -> ScriptCallout(CalloutKind.INSIGHT.id, "Sent and not waited for: ${name(message.from)} carries on without an answer.")
		else -> null
	}

	/**
	 * A reply's label is appended unless it is blank or just "return"; any note follows after a
	 * full stop.
	 */
	private fun words(m: SequenceMessage, name: (String) -> String) = (
		when (m.kind) {
			"return" -> "${name(m.from)} answers ${name(m.to)}${m.label.takeIf { it.isNotBlank() && it != "return" }?.let { " · $it" }.orEmpty()}"
			"self" -> "${name(m.from)} · ${call(m)}"
			else -> "${name(m.from)} → ${name(m.to)} · ${call(m)}"
		}
	) + m.note.takeIf { it.isNotBlank() }?.let { ". $it" }.orEmpty()

	/** Appends the arguments when the label has no parentheses of its own. */
	private fun call(m: SequenceMessage) =
		if (m.arguments.isNotBlank() && '(' !in m.label) "${m.label}(${m.arguments})" else m.label

	/** The kind a lane is drawn as: an outside role, its own type declaration, or a file of top-level functions. */
	private fun declaration(lane: SequenceLane, declarations: List<SymbolResponse>): String {
		// An http role becomes "gateway", a role with a known look is kept, and any other external
		// lane stays "external".
		if (lane.kind == "external") return when {
			lane.role == "http" -> "gateway"
			Looks.look(lane.role) != null -> lane.role
			else -> lane.kind
		}
		declarations.firstOrNull {
			!it.callable && it.name == lane.label && it.kind in Looks.TYPES &&
				(lane.line ?: 0) in it.startLine..it.endLine
		}?.let { return it.kind }
		// A function starting on the lane's line and owned by the label means the lane stands for
		// a file of top-level functions.
		if (declarations.any { it.kind == "function" && lane.line == it.startLine && it.owner == lane.label }) return "file"
		return lane.kind
	}

	/** The box shape and colour a lane is drawn with. */
	private fun look(lane: SequenceLane, kind: String): BlockLook = when {
		// Object and interface are matched before the general type table, so these looks win over
		// its entries.
		kind == "object" -> BlockLook(BlockShape.STACK, "orange", "object", 2)
		kind == "interface" -> BlockLook(BlockShape.SHEET, "purple", "interface", 2)
		kind == "file" && lane.kind != "external" -> BlockLook(BlockShape.SHEET, "muted", "file", 2)
		kind in Looks.TYPES -> Looks.TYPES.getValue(kind)
		// Checked before the external branch, so a user lane is pink even when it is external.
		lane.role == "user" -> BlockLook(BlockShape.BOX, "pink", "user", 2)
		lane.kind == "external" -> when (lane.role) {
			"http" -> BlockLook(BlockShape.BOX, "purple", "gateway", 2)
			"database" -> BlockLook(BlockShape.CYLINDER, "green", "database", 2)
			"cache" -> BlockLook(BlockShape.CYLINDER, "purple", "cache", 2)
			"queue" -> BlockLook(BlockShape.QUEUE, "orange", "queue", 1)
			"file" -> BlockLook(BlockShape.CYLINDER, "yellow", "storage", 2)
			else -> BlockLook(BlockShape.BOX, "muted", "server", 2)
		}
		// Reached only by lanes that are neither external nor matched by kind; entry lanes get the
		// largest weight, 3.
		lane.kind == "entry" -> BlockLook(BlockShape.BOX, "green", "start", 3)
		else -> BlockLook(BlockShape.BOX, "blue", "class", 2)
	}
}
