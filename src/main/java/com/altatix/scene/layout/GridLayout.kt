package com.altatix.scene.layout

import org.jgrapht.graph.DefaultDirectedGraph
import org.jgrapht.graph.DefaultEdge
import org.jgrapht.traverse.TopologicalOrderIterator

/**
 * Assigns each scene a grid cell on a layered layout. A scene's layer is one past the deepest
 * of its predecessors and sets its x. Scenes in a layer are centred around row 0 and ordered
 * by the average row of their predecessors, then by input order.
 */
object GridLayout : ScenePlacement {
    const val SPACING = 8

    override fun place(
        ids: List<String>,
        edges: List<Pair<String, String>>,
    ): GridPlacement {
        val order = ids.distinct()
        // Duplicate ids keep their first position; no ids at all gives an empty placement.
        if (order.isEmpty()) return GridPlacement(emptyMap(), emptyList())

        val position = order.withIndex().associate { (index, id) -> id to index }
        val successors = order.associateWithTo(mutableMapOf()) { mutableListOf<String>() }
        for ((from, to) in edges.distinct()) {
            // Self-loops would make the graph cyclic, and JGraphT's addEdge throws for an id that
            // is not a vertex.
            if (from != to && from in position && to in position) successors.getValue(from).add(to)
        }
        val kept = forwardEdges(order, successors)
        val deps = DefaultDirectedGraph<String, DefaultEdge>(DefaultEdge::class.java)
        for (id in order) deps.addVertex(id)
        for ((from, to) in kept) deps.addEdge(from, to)

        val layer = mutableMapOf<String, Int>()
        val roots: Comparator<String> = compareBy { position.getValue(it) }
        // Predecessors come first, so their layers are set before being read; ties go by input
        // position.
        for (id in TopologicalOrderIterator(deps, roots)) {
            layer[id] = deps.incomingEdgesOf(id).maxOfOrNull { layer.getValue(deps.getEdgeSource(it)) + 1 } ?: 0
        }

        val row = mutableMapOf<String, Int>()
        // Layers are visited in ascending order, so every predecessor has a row before its layer
        // is sorted.
        val layers = order
            .groupBy { layer.getValue(it) }
            .toSortedMap()
            .values
            .map { members ->
                val ordered =
                    members
                        .sortedWith(compareBy({ predecessorAverage(deps, row, it) }, { position.getValue(it) }))
                // With SPACING 8, three scenes get rows -8, 0, 8 and two get -4, 4.
                ordered.forEachIndexed { index, id -> row[id] = index * SPACING - (ordered.size - 1) * SPACING / 2 }
                ordered
            }

        val cells = order.associateWith { id -> GridCell(layer.getValue(id) * SPACING, row.getValue(id)) }
        return GridPlacement(cells, layers)
    }

    /**
     * The edges of [successors] with every cycle-closing edge dropped, so they form a DAG.
     * Depth-first search starting from the scenes nothing leads into; an edge back into a scene
     * still on the stack is the one a cycle closes. A cyclic digraph cannot be laid out in layers.
     */
    private fun forwardEdges(
        order: List<String>,
        successors: Map<String, List<String>>,
    ): List<Pair<String, String>> {
        val DONE = 2
        val onStack = 1
        val state = mutableMapOf<String, Int>()
        val kept = mutableListOf<Pair<String, String>>()
        val leading = successors.values.flatten().toSet()
        // Sources go first; the full order then reaches cycles that no source leads into.
        for (root in order.filter { it !in leading } + order) {
            if (root in state) continue
            val stack = ArrayDeque<Pair<String, Int>>(listOf(root to 0))
            state[root] = onStack
            while (stack.isNotEmpty()) {
                val (id, next) = stack.removeLast()
                val outs = successors.getValue(id)
                if (next == outs.size) {
                    state[id] = DONE
                    continue
                }
                // Pushed before the child, so this scene resumes at its next edge once the child
                // is DONE.
                stack.addLast(id to next + 1)
                val out = outs[next]
                when (state[out]) {
                    // An edge back to a scene on the stack closes a cycle and is dropped.
                    onStack -> Unit
                    DONE -> kept += id to out
                    else -> {
                        kept += id to out
                        state[out] = onStack
                        stack.addLast(out to 0)
                    }
                }
            }
        }
        return kept
    }

    private fun predecessorAverage(
        deps: DefaultDirectedGraph<String, DefaultEdge>,
        row: Map<String, Int>,
        id: String,
    ): Double =
        deps
            .incomingEdgesOf(id)
            .map { row.getValue(deps.getEdgeSource(it)) }
            .average()
            .takeUnless { it.isNaN() } ?: Double.MAX_VALUE
}
