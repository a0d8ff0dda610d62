/*
 * Discards the caller's edges and has the delegate place the ids using the stored constraint pairs
 * as edges instead.
 */
package app.scene

import com.altatix.scene.layout.GridPlacement

class ConstraintPlacement(
    private val constraints: List<Pair<String, String>>,
    private val delegate: GridPlacer = TopologicalPlacement,
) : GridPlacer {
    override fun createGridPlacement(ids: List<String>, edges: List<Pair<String, String>>): GridPlacement =
        delegate.createGridPlacement(ids, constraints)
}
