/*
 * Checks how SchemaScenes.scene turns a database diagram into steps. There is one step per
 * migration in migration-number order, then one for the tables no migration declares, then a
 * closing step showing the whole schema. A diagram with no tables is refused with a 422.
 */
package com.altatix.scene.schema

import com.altatix.client.response.DatabaseChange
import com.altatix.client.response.DatabaseDiagram
import com.altatix.client.response.DatabaseDiagram.DatabaseEdge
import com.altatix.client.response.DatabaseDiagram.DatabaseMigration
import com.altatix.client.response.DatabaseTable
import com.altatix.client.response.DatabaseTable.DatabaseColumn
import com.altatix.scene.SceneException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SchemaScenesTest {
    private fun table(id: String, migration: Int?, changes: List<DatabaseChange> = emptyList()) =
        DatabaseTable(id, id, "db/$id.sql", 1, 5, listOf(DatabaseColumn("id", "int", primaryKey = true)), migration = migration, changes = changes)

    @Test
    fun `migrations play in order, altering tables already on stage, and the rest follow`() {
        // The migrations are listed 2 before 1 yet play as 1 then 2. Users' change tagged 2 shows
        // up in step 2 with its trailing space trimmed.
        val diagram = DatabaseDiagram(
            "db",
            listOf(table("orders", 2), table("users", 1, listOf(DatabaseChange(2, "add email "))), table("audit", null)),
            listOf(DatabaseEdge("fk", "orders", "users", listOf("user_id"), "name")),
            listOf(DatabaseMigration(2, "orders", "db/2.sql"), DatabaseMigration(1, "users", "db/1.sql")),
        )
        val steps = SchemaScenes.scene(diagram).steps
        assertEquals(
            listOf("1. users", "2. orders", "Declared outside the migrations", "The schema today"),
            steps.map { it.title },
        )
        // Step 2 creates orders, badges users as the table it alters that is already on stage, and
        // flows along the fk edge from orders to users.
        assertEquals(listOf("Migration 2: orders (2.sql)", "Creates orders with 1 columns.", "users: add email"), steps[1].body)
        assertEquals(listOf("users"), steps[1].badges.map { it.block })
        assertEquals(listOf("fk"), steps[1].flows.map { it.link })
        assertEquals(listOf("orders", "users", "audit"), steps.last().shown)
        // The fk edge, built with "name" as its last argument, is the one link the closing callout
        // counts as guessed.
        assertEquals(
            "1 of the links are guessed from column names (customer_id → customers), not declared as foreign keys.",
            steps.last().callout?.text,
        )
    }

    @Test
    fun `a schema with no tables is refused`() {
        val refused = assertThrows<SceneException> { SchemaScenes.scene(DatabaseDiagram("", emptyList(), emptyList())) }
        assertEquals(422 to "This folder declares no tables to play.", refused.status to refused.message)
    }
}
