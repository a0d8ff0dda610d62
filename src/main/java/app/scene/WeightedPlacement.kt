/*
 * Reorders each layer of the delegate's placement by ascending weight, with unweighted nodes last
 * and ties kept in their earlier order. It then hands that layer's existing y values to the new
 * order, leaving x unchanged.
 */
package app.scene

import com.altatix.scene.layout.GridPlacement
import com.altatix.scene.layout.GridCell
import kotlin.collections.IndexedValue

class WeightedPlacement(
    private val weights: Map<String, Double>,
    private val delegate: GridPlacer = TopologicalPlacement,
) : GridPlacer {
    override fun createGridPlacement(ids: List<String>, edges: List<Pair<String, String>>): GridPlacement {
        val placement = delegate.createGridPlacement(ids, edges)
        val cells = HashMap<String, GridCell>(placement.cells)
        val layers = placement.layers.map { layer ->
            val y = layer.map { placement.cells.getValue(it).y }.sorted()
            layer.withIndex()
                .sortedWith(compareBy({ weights[it.value] ?: Double.MAX_VALUE }, IndexedValue<String>::index))
                .map(IndexedValue<String>::value)
                .also { sorted ->
                    sorted.forEachIndexed { index, id ->
                        cells[id] = placement.cells.getValue(id).copy(y = y[index])
                    }
                }
        }
        return GridPlacement(cells, layers)
    }
}
