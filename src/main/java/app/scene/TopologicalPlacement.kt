/*
 * Lays out a directed graph on a grid. Duplicate ids, self-loops and edges to unknown ids are
 * dropped, and cycles are broken by a depth-first walk. Each node's level is the length of its
 * longest path from a source. Nodes are grouped into layers by level and ordered within a layer by
 * the mean row of their parents. They get rows centred on zero in steps of 8, and a column of
 * level times 8.
 */
package app.scene

import com.altatix.scene.layout.GridCell
import com.altatix.scene.layout.GridPlacement
import org.jgrapht.graph.DefaultDirectedGraph
import org.jgrapht.graph.DefaultEdge
import org.jgrapht.traverse.TopologicalOrderIterator

object TopologicalPlacement : GridPlacer {
    override fun createGridPlacement(ids: List<String>, edges: List<Pair<String, String>>): GridPlacement {
        val unique = ids.distinct()
        if (unique.isEmpty()) return GridPlacement(emptyMap(), emptyList())
        val originalIndex = unique.withIndex().associate { (index, id) -> id to index }
        val children = unique.associateWithTo(mutableMapOf()) { mutableListOf<String>() }
        // Keeps only distinct edges whose two ends are known ids and differ, so the children lists
        // hold no self-loops or dangling targets.
        edges.distinct().mapNotNull { (parent, child) ->
            parent.takeIf { it in originalIndex && child in originalIndex && it != child }
                ?.let { it to child }
        }.forEach { (parent, child) -> children.getValue(parent).add(child) }
        val acyclicEdges = breakCycles(unique, children)
        val graph = DefaultDirectedGraph<String, DefaultEdge>(DefaultEdge::class.java).apply {
            unique.forEach { addVertex(it) }
            acyclicEdges.forEach { (parent, child) -> addEdge(parent, child) }
        }
        val level = mutableMapOf<String, Int>()
        // Ties among ready nodes follow input order, and parents are always visited before their
        // children, so every parent's level is set before a child reads it.
        TopologicalOrderIterator(graph, compareBy { originalIndex.getValue(it) })
            .forEach { node ->
                level[node] = graph.incomingEdgesOf(node)
                    .map { level.getValue(graph.getEdgeSource(it)) + 1 }
                    .maxOrNull() ?: 0
            }
        val row = mutableMapOf<String, Int>()
        // Layers are handled in ascending level, so parents already have rows when a layer is
        // sorted, and parentless nodes sort last. The row formula centres a layer: three nodes get
        // -8, 0, 8 and two get -4, 4.
        val layers = unique.groupBy { level.getValue(it) }
            .toSortedMap()
            .map { (_, items) ->
                items
                    .sortedWith(
                        compareBy<String> { node ->
                            graph.incomingEdgesOf(node)
                                .map { edge -> row.getValue(graph.getEdgeSource(edge)) }
                                .takeIf { values -> values.isNotEmpty() }
                                ?.average()
                                ?: Double.MAX_VALUE
                        }.thenBy(originalIndex::getValue)
                    )
                    .also { nodes ->
                        nodes.forEachIndexed { index, node ->
                            row[node] = index * 8 - ((nodes.size - 1) * 8) / 2
                        }
                    }
            }
        return GridPlacement(
            cells = unique.associateWith { GridCell(level.getValue(it) * 8, row.getValue(it)) },
            layers = layers,
        )
    }

    // Depth-first walk that keeps every edge except the ones closing a cycle.
    private fun breakCycles(
        ids: List<String>,
        children: Map<String, List<String>>,
    ): List<Pair<String, String>> {
        // Nodes that are no edge's target are tried first as start points, then all ids in input
        // order, so every node is visited once.
        val enter = children.values.flatten().toSet()
        // State 1 means on the current path and 2 means finished. An edge back to a state-1 node
        // closes a cycle and is not kept.
        val state = mutableMapOf<String, Int>()
        val kept = mutableListOf<Pair<String, String>>()
        (ids.filter { it !in enter } + ids).forEach { start ->
            if (start in state) return@forEach
            val stack = ArrayDeque<Pair<String, Int>>()
            stack += start to 0
            state[start] = 1
            while (stack.isNotEmpty()) {
                // Each entry pairs a node with the index of its next child to examine, replacing
                // recursion with an explicit stack.
                val (node, next) = stack.removeLast()
                val nodeChildren = children.getValue(node)
                if (next == nodeChildren.size) {
                    state[node] = 2
                    continue
                }
                stack += node to next + 1
                nodeChildren[next].let { child ->
                    when (state[child]) {
                        1 -> Unit
                        2 -> kept += node to child
                        else -> {
                            kept += node to child
                            state[child] = 1
                            stack += child to 0
                        }
                    }
                }
            }
        }
        return kept
    }
}
