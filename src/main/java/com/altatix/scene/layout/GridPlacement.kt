package com.altatix.scene.layout

/** The ids of each layer, left to right; every id has a cell. */
data class GridPlacement(
    val cells: Map<String, GridCell>,
    val layers: List<List<String>>,
)
