package com.altatix.scene.run

import com.altatix.client.response.ActivityDiagram
import com.altatix.client.response.ActivityEdge
import com.altatix.client.response.WalkEvaluation

/**
 * Builds the trail a walker leaves across the picture as it runs down one method.
 *
 * Each evaluated step maps to a card on its line: the first whose kind is preferred for that step
 * kind, else the first card on the line. A step whose line has no card leaves no visit of its own.
 *
 * The path also takes the short routes between cards: cards crossed on the way from one visit to
 * the next are added as visits without values or note.
 */
object RunPath {
    /**
     * The card kinds that express each kind of statement, best first.
     */
    private val KIND_FOR_STEP: Map<String, List<String>> =
        mapOf(
            "branch" to listOf("decision", "return"),
            "loop" to listOf("loop"),
            "return" to listOf("return", "decision"),
            "throw" to listOf("throw"),
            "call" to listOf("call", "action"),
            "assign" to listOf("action", "call"),
            "statement" to listOf("action", "call", "jump"),
            "stop" to listOf("action", "call", "decision", "loop", "return"),
        )

    /** Most edges a route may already hold before it stops being extended. */
    private const val MOST_HOPS = 4

    fun visits(
        diagram: ActivityDiagram,
        evaluation: WalkEvaluation,
    ): List<RunVisit> {
        val nodes = diagram.nodes.associateBy { it.id }
        // Start, end and merge cards never take a step; within a line, "first" follows the order
        // of diagram.nodes.
        val byLine =
            diagram.nodes
                .filter { it.kind !in setOf("start", "end", "merge") }
                .groupBy { it.line }
        val out = diagram.edges.groupBy { it.from }

        /** Shortest route from one card to another, crossing only joins, or null when there is none. */
        fun route(
            from: String,
            to: String,
        ): List<ActivityEdge>? {
            val queue = ArrayDeque<Pair<String, List<ActivityEdge>>>(listOf(from to emptyList()))
            val seen = mutableSetOf(from)
            while (queue.isNotEmpty()) {
                val (at, path) = queue.removeFirst()
                for (edge in out[at].orEmpty()) {
                    // Only cards crossed on the way must be joins; the target itself may be any
                    // kind.
                    if (edge.to == to) return path + edge
                    // Target is checked before the hop limit, so with MOST_HOPS = 4 a returned
                    // route holds at most 5 edges: four joins crossed, then the edge onto the
                    // target.
                    if (edge.to !in seen && path.size < MOST_HOPS) {
                        // Only cross merges, decisions and the end node.
                        when (nodes[edge.to]?.kind) {
                            "merge", "decision", "end" -> {
                                // Marking a card as seen when queued, not when taken, keeps it
                                // from being queued twice; breadth-first order makes the first
                                // route found the one with fewest edges.
                                seen += edge.to
                                queue.addLast(edge.to to path + edge)
                            }
                            else -> Unit
                        }
                    }
                }
            }
            // Null also when the target lies beyond the hop limit; the caller then adds the visit
            // with no edge.
            return null
        }

        // Whether the card with this id is a return or throw.
        val terminal = { id: String -> nodes[id]?.kind in setOf("return", "throw") }

        val result = mutableListOf<RunVisit>()

        diagram.nodes.firstOrNull { it.kind == "start" }?.let {
            // Step -1 places entry before any evaluated step.
            result += RunVisit(node = it.id, edge = null, step = -1, values = emptyList(), note = "Enters the function.", status = "ran")
        }

        for ((index, step) in evaluation.steps.withIndex()) {
            val candidates = byLine[step.line].orEmpty()
            val node =
                candidates.firstOrNull { c -> c.kind in KIND_FOR_STEP[step.kind].orEmpty() }
                    ?: candidates.firstOrNull()
                    ?: continue
            val last = result.lastOrNull()
            // Further steps on the same card update its visit instead of adding one; a loop step
            // always adds a new visit.
            if (last != null && last.node == node.id && step.kind != "loop") {
                // The merged visit keeps its first step index, edge and status; only values and
                // note change.
                result[result.lastIndex] =
                    last.copy(
                        values = step.values,
                        note = step.note.ifBlank { last.note },
                    )
            } else {
                // Once the walk has reached a return or throw card, later steps are not shown.
                if (last != null && terminal(last.node)) break
                // Step over the cards between the last visit and this one; without a route the card
                // is reached directly.
                val path = last?.let { route(it.node, node.id) }
                // The last edge reaches the card itself, which gets its full visit below, so only
                // the crossed joins are added here, without values.
                path.orEmpty().dropLast(1).forEach {
                    result +=
                        RunVisit(
                            node = it.to,
                            edge = it.id,
                            step = index,
                            values = emptyList(),
                            note = "",
                            status = "ran",
                        )
                }
                result +=
                    RunVisit(
                        node = node.id,
                        edge = path?.lastOrNull()?.id,
                        step = index,
                        values = step.values,
                        note = step.note,
                        status = step.status,
                    )
            }
        }

        // A run that ended normally walks on from its last card to the end node, unless it stopped
        // at a return or throw.
        val stoppedAt = result.lastOrNull()
        val endNode = diagram.nodes.firstOrNull { it.kind == "end" }
        // A null outcome counts as not ended, so no walk to the end node is added.
        if (evaluation.outcome?.kind == "ended" && stoppedAt != null && endNode != null && !terminal(stoppedAt.node)) {
            val path = route(stoppedAt.node, endNode.id)
            path.orEmpty().dropLast(1).forEach {
                result +=
                    RunVisit(
                        node = it.to,
                        edge = it.id,
                        step = evaluation.steps.size,
                        values = emptyList(),
                        note = "",
                        status = "ran",
                    )
            }
            // Step equals steps.size, one past the last step index, marking visits made after
            // every step.
            result +=
                RunVisit(
                    node = endNode.id,
                    edge = path?.lastOrNull()?.id,
                    step = evaluation.steps.size,
                    values = emptyList(),
                    note = "Runs off the end of the function.",
                    status = "ran",
                )
        }

        return result
    }
}
