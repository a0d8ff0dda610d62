package com.altatix.scene.layout

/**
 * Fixed coordinates given up front. [place] fails loud, with the
 * missing ids named, rather than guessing for anything left out.
 */
class FixedPlacement(private val cells: Map<String, GridCell>) : ScenePlacement {
    override fun place(ids: List<String>, edges: List<Pair<String, String>>): GridPlacement {
        // Repeated ids collapse, so none appears twice in a column.
        val unique = ids.distinct()
        val unplaced = unique.filter { it !in cells }
        require(unplaced.isEmpty()) { "there is no place for ${unplaced.joinToString()}" }
        val byId = unique.associateWith { id -> cells.getValue(id) }
        // Sorted by x, then by y within a column: a(1,0), b(0,2), c(0,1) give [[c, b], [a]].
        val columns = unique
            .groupBy { byId.getValue(it).x }
            .toSortedMap()
            .values
            .map { column -> column.sortedBy { byId.getValue(it).y } }
        return GridPlacement(byId, columns)
    }
}
