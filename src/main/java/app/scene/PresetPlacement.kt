/*
 * Builds a placement from fixed cells looked up per id, failing on any id without one, and groups
 * the distinct ids into layers by x, each layer ordered by y.
 */
package app.scene

import com.altatix.scene.layout.GridCell
import com.altatix.scene.layout.GridPlacement

class PresetPlacement(
    private val cells: Map<String, GridCell>,
) : GridPlacer {
    override fun createGridPlacement(ids: List<String>, edges: List<Pair<String, String>>): GridPlacement {
        val unique = ids.distinct()
        val missing = unique.filter { it !in cells }
        require(missing.isEmpty()) { "there is no place for ${missing.joinToString()}" }
        val prepared = unique.associateWith { cells.getValue(it) }
        // Layers run in ascending x, so ids at x=8 form the second layer when the others sit at
        // x=0.
        val layers = unique
            .groupBy { prepared.getValue(it).x }
            .toSortedMap()
            .values
            .map { layer -> layer.sortedBy { prepared.getValue(it).y } }
        return GridPlacement(prepared, layers)
    }
}
