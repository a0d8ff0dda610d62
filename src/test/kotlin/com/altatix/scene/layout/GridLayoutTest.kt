/*
 * Tests GridLayout's layering by predecessors, RowOrder's ranking of rows and FixedPlacement's
 * refusal of ids it has no cell for.
 */
package com.altatix.scene.layout

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GridLayoutTest {
    @Test
    fun `layers follow the deepest predecessor and a cycle is broken`() {
        // The edges hold the cycle a, b, c, an edge from x, which is not placed, and d's
        // self-loop.
        val placed = GridLayout.place(
            listOf("a", "b", "c", "d"),
            listOf("a" to "b", "b" to "c", "c" to "a", "a" to "c", "x" to "a", "d" to "d"),
        )
        // Breaking the cycle puts a in layer 0 beside d. c follows both a and b, so it goes below
        // the deeper b.
        assertEquals(listOf(listOf("a", "d"), listOf("b"), listOf("c")), placed.layers)
        assertEquals(GridCell(0, -4), placed.cells["a"])
        assertEquals(GridCell(16, 0), placed.cells["c"])
    }

    @Test
    fun `row order re-deals rows by rank and fixed placement refuses unplaced ids`() {
        // b ranks before a, and the unranked c comes last.
        val placed = RowOrder(mapOf("b" to 1.0, "a" to 2.0)).place(listOf("a", "b", "c"), emptyList())
        assertEquals(listOf("b", "a", "c"), placed.layers.single())
        assertEquals(-8, placed.cells.getValue("b").y)
        // Every id must have a given cell, so b is refused.
        val fixed = FixedPlacement(mapOf("a" to GridCell(1, 0)))
        assertEquals(
            "there is no place for b",
            org.junit.jupiter.api.assertThrows<IllegalArgumentException> { fixed.place(listOf("a", "b"), emptyList()) }.message,
        )
    }
}
