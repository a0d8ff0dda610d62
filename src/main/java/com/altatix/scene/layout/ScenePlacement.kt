package com.altatix.scene.layout

/**
 * A placement puts blocks and the edges between them onto a [GridPlacement].
 */
interface ScenePlacement {
    /**
     * Place [ids] and [edges] onto a grid.
     *
     * @param ids blocks to place
     * @param edges `from -> to` connections between [ids]
     * @return the placed blocks and edges
     */
    fun place(
        ids: List<String>,
        edges: List<Pair<String, String>>,
    ): GridPlacement
}
