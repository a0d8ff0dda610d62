package com.altatix.scene.schema

import com.altatix.client.response.DatabaseDiagram
import com.altatix.client.response.DatabaseTable
import com.altatix.diagram.DiagramSource
import com.altatix.scene.SceneException
import com.altatix.scene.layout.LeadingEdges
import com.altatix.scene.look.BlockLook
import com.altatix.scene.look.OwnLooks
import com.altatix.scene.model.BlockShape
import com.altatix.scene.model.CalloutKind
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneCompiler
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptCallout
import com.altatix.scene.script.ScriptFlow
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptStep
import com.altatix.scene.script.ScriptTag
import com.altatix.scene.story.Story
import com.altatix.scene.story.StoryGroup

/**
 * Turns a database diagram into a scene.
 *
 * Without migrations the steps group the tables by layer, starting with the tables the others
 * point at.
 *
 * With them the steps follow the migrations in order, lighting each table as it is created or
 * altered, and end with the schema as it stands.
 */
object SchemaScenes {

    const val MOST_STEPS = 8

    fun scene(diagram: DatabaseDiagram): Scene {
        // A diagram with no tables is rejected with 422 rather than yielding an empty scene.
        if (diagram.tables.isEmpty()) {
            val where = diagram.root.ifEmpty { "This folder" }
            throw SceneException(422, "$where declares no tables to play.")
        }
        // A repeated id keeps only its first table.
        val tables = diagram.tables.distinctBy { it.id }
        val known = tables.map { it.id }.toSet()

        // Foreign keys and guessed names read just the same: each edge becomes a link from the
        // table that holds the key to the one it points at.
        val edges = diagram.edges.filter { it.from in known && it.to in known && it.from != it.to }
        // The label is the key columns joined by commas, and name-guessed edges are marked as
        // such.
        val links = edges.map { ScriptLink(it.from, it.to, it.columns.joinToString(", ") + if (it.source == "name") " (guessed from the name)" else "", it.id) }
        val placement = LeadingEdges(links.map { it.to to it.from })

        // Tables with more than 12 columns get height 3; the rest get height 2.
        val looks = tables.associate { it.id to BlockLook(BlockShape.CYLINDER, "green", "table", if (it.columns.size > 12) 3 else 2) }
        val blocks = tables.map { table ->
            // The block's text lists the table's columns, one per line.
            ScriptBlock(table.id, table.name, "table", columns(table), source = DiagramSource(table.file, table.line, table.endLine))
        }

        // The warning counts the guessed links; without any, it falls back to the first note.
        val guessed = edges.count { it.source == "name" }
        val note = if (guessed > 0) "$guessed of the links are guessed from column names (customer_id → customers), not declared as foreign keys." else diagram.notes.firstOrNull()
        val steps = if (diagram.migrations.isEmpty()) byLayer(tables, blocks, links, placement.place(blocks.map { it.id }, links.map { it.from to it.to }).layers, looks.mapValues { it.value.tone }, note)
        else byMigration(diagram, tables, blocks, links, note)

        // Only the first dialect is named.
        val dialect = diagram.dialects.firstOrNull()?.let { ", in $it" } ?: ""
        val summary = "${tables.size} tables and ${links.size} links between them$dialect."
        val script = SceneScript(diagram.root.ifEmpty { "Schema" }, summary, blocks, links, steps, diagram.notes)
        return SceneCompiler(OwnLooks(looks), placement).scene(script)
    }

    // Without migrations the tables are grouped by layer, at most MOST_STEPS groups, starting
    // with the tables everything points at.
    private fun byLayer(
        tables: List<DatabaseTable>,
        blocks: List<ScriptBlock>,
        links: List<ScriptLink>,
        layers: List<List<String>>,
        tones: Map<String, String>,
        note: String?,
    ): List<ScriptStep> {
        // Ceiling division, so there are never more than MOST_STEPS groups. For example, 20 layers
        // give a size of 3 and seven chunks (six of 3, one of 2). With no layers the size is 0, so
        // it is raised to 1 before chunking.
        val size = (layers.size + MOST_STEPS - 1) / MOST_STEPS
        val groups = layers.chunked(size.coerceAtLeast(1)).mapIndexed { i, chunk -> StoryGroup(if (i == 0) "The tables everything points at" else null, chunk.flatten()) }
        // The story draws each link reversed, from the referenced table back to the referencing one.
        val arrows = links.map { ScriptLink(it.to, it.from, it.label, it.key()) }
        return Story.script(blocks, arrows, groups, listOf("${tables.size} tables, read from the SQL files."), note, tones = tones, floor = true)
    }

    private fun byMigration(
        diagram: DatabaseDiagram,
        tables: List<DatabaseTable>,
        blocks: List<ScriptBlock>,
        links: List<ScriptLink>,
        note: String?,
    ): List<ScriptStep> {
        // The sort is stable, so migrations with equal order keep their input order.
        val migrations = diagram.migrations.sortedBy { it.order }
        // The same ceiling division over migrations: 9 migrations give windows of 2, so five
        // steps, before the untouched and final steps are added.
        val size = (migrations.size + MOST_STEPS - 1) / MOST_STEPS
        val seen = mutableListOf<String>()
        val steps = migrations.chunked(size.coerceAtLeast(1)).map { window ->
            val orders = window.map { it.order }.toSet()
            val created = tables.filter { it.migration in orders }.map { it.id }
            // A table created in this window is not also listed as altered, even if it has changes
            // here.
            val altered = tables.filter { table -> table.id !in created && table.changes.any { it.migration in orders } }
            // Seen records tables that have entered, so each table enters at most once.
            val fresh = created.filter { it !in seen }
            seen += fresh
            // Only tables already on stage are lit, so a table altered here but created in a later
            // window stays dark.
            val lit = (created + altered.map { it.id }).filter { it in seen }.toSet()
            // One line per altered table, listing its changes in these migrations.
            val changes = altered.map { table -> "${table.name}: ${table.changes.filter { it.migration in orders }.joinToString("; ") { change -> change.text.trim() }}" }
            ScriptStep(
                title = if (window.size == 1) "${window.single().order}. ${window.single().label}" else "${window.first().order}–${window.last().order}. ${window.first().label} …",
                body = window.map { "Migration ${it.order}: ${it.label} (${it.file.substringAfterLast('/')})" } +
                    tables.filter { it.id in created }.map { "Creates ${it.name} with ${it.columns.size} columns." } + changes,
                add = fresh,
                focus = lit.toList(),
                flows = links.filter { (it.from in lit && it.to in seen) || (it.to in lit && it.from in seen) }.map { ScriptFlow(it.key()) },
                tags = altered.filter { it.id in lit }.map { ScriptTag(it.id, "altered", "orange") },
            )
        }.toMutableList()
        // Tables no migration declared get a step of their own.
        val untouched = tables.filter { it.migration == null && it.id !in seen }.map { it.id }
        // Nothing is added when every table came from a migration.
        if (untouched.isNotEmpty()) {
            seen += untouched
            steps += ScriptStep("Declared outside the migrations", tables.filter { it.id in untouched }.map { "${it.name} (${it.file.substringAfterLast('/')})" }, add = untouched, focus = untouched)
        }
        val today = blocks.map { it.id }
        val lines = listOf("${tables.size} tables after ${migrations.size} migrations.")
        // The callout appears only for a non-blank note. The frame covers every block, so the last
        // step shows the whole schema.
        steps += ScriptStep("The schema today", lines, focus = today, flows = links.map { ScriptFlow(it.key(), dots = 1) }, callout = note?.takeIf(String::isNotBlank)?.let { ScriptCallout(CalloutKind.WARN.id, it) }, stage = today)
        return steps
    }

    // One line per column: name, type, and marks for keys and not-null columns.
    private fun columns(table: DatabaseTable) = table.columns.joinToString("\n") { column ->
        column.name + " " + column.type +
            (if (column.primaryKey || column.name in table.primaryKey) " · key" else "") +
            if (column.nullable) "" else " · not null"
    }
}
