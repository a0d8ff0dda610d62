package app.scene

import com.altatix.client.response.ActivityDiagram
import com.altatix.client.response.ActivityEdge
import com.altatix.client.response.ActivityNode
import com.altatix.client.response.WalkEvaluation
import com.altatix.scene.run.RunVisit

/**
 * Turns the interpreter's evaluation steps into an ordered list of per-node visits.
 *
 * Input is an [ActivityDiagram] plus a [WalkEvaluation]; output is the sequence of [RunVisit]s,
 * one per node the run touched, in order, with the edges that led there marked ran.
 */
object FlowTracer {

    /** Node kinds a step kind may land on, in preference order. */
    private val stepKindTargets =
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

    fun traceRun(
        diagram: ActivityDiagram,
        evaluation: WalkEvaluation,
    ): List<RunVisit> {
        val nodeById = diagram.nodes.associateBy { it.id }
        // Start, end and merge nodes are left out, so a step never lands on them. They are reached
        // only as intermediate nodes on a path.
        val nodesByLine =
            diagram.nodes
                .filter { it.kind !in flowOnlyKinds }
                .groupBy { it.line }
        val edgesByFrom = diagram.edges.groupBy { it.from }

        val visits = mutableListOf<RunVisit>()
        // The start visit uses step index -1 and no edge, so it comes before step 0.
        diagram.nodes.firstOrNull { it.kind == "start" }?.let { start ->
            visits += RunVisit(start.id, null, -1, emptyList(), "Enters the function.", "ran")
        }

        for ((index, step) in evaluation.steps.withIndex()) {
            val lineNodes = nodesByLine[step.line] ?: emptyList()
            val targetKinds = stepKindTargets[step.kind] ?: emptyList()
            // Prefer the first node of a matching kind on the step's line; otherwise fall back to
            // the line's first node. Steps on lines without nodes are skipped.
            val node = lineNodes.find { it.kind in targetKinds } ?: lineNodes.firstOrNull() ?: continue

            val last = visits.lastOrNull()
            // A loop step always opens a new visit, so each iteration of the same loop node shows
            // as a separate visit.
            if (last?.node == node.id && step.kind != "loop") {
                // consecutive step of the same node: latest values win
                visits[visits.lastIndex] = last.copy(
                    values = step.values,
                    note = step.note.ifBlank { last.note },
                )
                continue
            }
            // Once a return or throw has been visited, every later step is dropped. Repeated steps
            // on that same node are still merged above.
            if (last != null && last.node.isTerminal(nodeById)) break

            // Null when there is no earlier visit or no short route. The visit then has no
            // incoming edge.
            val path = last?.let { findPath(edgesByFrom, nodeById, it.node, node.id) }
            // The last edge ends at this node and is carried on its visit. The earlier edges add
            // pass-through visits with the same step index.
            path?.dropLast(1)?.forEach { edge ->
                visits += RunVisit(edge.to, edge.id, index, emptyList(), "", "ran")
            }
            visits += RunVisit(
                node.id,
                path?.lastOrNull()?.id,
                index,
                step.values,
                step.note,
                step.status,
            )
        }

        // Walked off the end of the function with no return statement: flow into the end.
        val lastVisit = visits.lastOrNull()
        val endNode = diagram.nodes.firstOrNull { it.kind == "end" }
        // Only an "ended" outcome flows into the end node. A run that stopped at a return or throw
        // stays as it is.
        if (evaluation.outcome?.kind == "ended" && lastVisit != null && endNode != null &&
            !lastVisit.node.isTerminal(nodeById)
        ) {
            val path = findPath(edgesByFrom, nodeById, lastVisit.node, endNode.id)
            path?.dropLast(1)?.forEach { edge ->
                visits += RunVisit(edge.to, edge.id, evaluation.steps.size, emptyList(), "", "ran")
            }
            visits += RunVisit(
                endNode.id,
                path?.lastOrNull()?.id,
                evaluation.steps.size,
                emptyList(),
                "Runs off the end of the function.",
                "ran",
            )
        }
        return visits
    }

    /** Shortest edge path from [start] to [target], passing only through merge, decision and end nodes. */
    private fun findPath(
        edgesByFrom: Map<String, List<ActivityEdge>>,
        nodeById: Map<String, ActivityNode>,
        start: String,
        target: String,
    ): List<ActivityEdge>? {
        // Breadth-first, so the first path found has the fewest edges.
        val queue = ArrayDeque<Pair<String, List<ActivityEdge>>>()
        queue.addLast(start to emptyList())
        val seen = mutableSetOf(start)
        while (queue.isNotEmpty()) {
            val (node, path) = queue.removeFirst()
            // Paths of four or more edges are not extended further.
            for (edge in edgesByFrom[node].orEmpty()) {
                // The target check comes before the seen and length checks, so a path can reach
                // five edges.
                if (edge.to == target) return path + edge
                if (edge.to in seen || path.size >= 4) continue
                // An unknown node id has no kind and is never passed through.
                if (nodeById[edge.to]?.kind in setOf("merge", "decision", "end")) {
                    // A node is marked when it is queued, so it is queued at most once.
                    seen += edge.to
                    queue.addLast(edge.to to path + edge)
                }
            }
        }
        return null
    }

    private fun String.isTerminal(nodeById: Map<String, ActivityNode>): Boolean =
        nodeById[this]?.kind in setOf("return", "throw")

    private val flowOnlyKinds = setOf("start", "end", "merge")
}
