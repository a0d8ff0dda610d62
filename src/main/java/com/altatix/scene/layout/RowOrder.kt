package com.altatix.scene.layout

/**
 * Re-orders [base]'s placement within each layer by [rank], lowest first; unranked scenes go
 * last and ties keep their layer order. The rows occupied in each layer are left untouched;
 * only which scene takes which is re-dealt.
 */
class RowOrder(
    private val rank: Map<String, Double>,
    private val base: ScenePlacement = GridLayout,
) : ScenePlacement {
    override fun place(
        ids: List<String>,
        edges: List<Pair<String, String>>,
    ): GridPlacement {
        val placed = base.place(ids, edges)
        // A copy, so the map in base's placement is never written.
        val cells = HashMap(placed.cells)
        val layers = placed.layers.map { layer ->
            val rows = layer.map { placed.cells.getValue(it).y }.sorted()
            val ordered = layer.withIndex()
                .sortedWith(compareBy({ rank[it.value] ?: Double.MAX_VALUE }, { it.index }))
                .map { it.value }
            // The i-th ranked scene takes the i-th smallest row, and x is kept from base's
            // placement.
            ordered.forEachIndexed { index, id -> cells[id] = placed.cells.getValue(id).copy(y = rows[index]) }
            ordered
        }
        return GridPlacement(cells, layers)
    }
}
