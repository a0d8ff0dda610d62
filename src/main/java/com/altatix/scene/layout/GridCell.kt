package com.altatix.scene.layout

/** One cell of the grid: its column [x] and row [y]. */
data class GridCell(val x: Int, val y: Int)
