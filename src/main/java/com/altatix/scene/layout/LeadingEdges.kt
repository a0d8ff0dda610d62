package com.altatix.scene.layout

/**
 * Lays scenes out by [base] with the [edges] fixed at construction, ignoring the edges
 * passed to [place].
 */
class LeadingEdges(
    private val edges: List<Pair<String, String>>,
    private val base: ScenePlacement = GridLayout,
) : ScenePlacement {
    /**
     * The edges argument is never read; only the construction-time edges reach base.
     */
    override fun place(
        ids: List<String>,
        edges: List<Pair<String, String>>,
    ): GridPlacement = base.place(ids, this.edges)
}
