/*
 * Builds a playable schema scene from a parsed database diagram. buildScene dedupes the tables,
 * keeps only links between two distinct known tables, and gives each table a look and a block. It
 * then picks one of two step builders: a migration walk when the diagram has migrations, or
 * layered steps from the grid placement otherwise. Both paths feed the same blocks and links into
 * SceneCompiler, which reuses the shared constraint placement and the look map.
 */
package app.scene

import com.altatix.client.response.DatabaseChange
import com.altatix.client.response.DatabaseDiagram
import com.altatix.client.response.DatabaseTable
import com.altatix.diagram.DiagramSource
import com.altatix.scene.look.BlockLook
import com.altatix.scene.model.BlockShape
import com.altatix.scene.model.CalloutKind
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptCallout
import com.altatix.scene.script.ScriptFlow
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptStep
import com.altatix.scene.script.ScriptTag
import com.altatix.scene.story.StoryGroup

/**
 * Turns a parsed [DatabaseDiagram] into a playable [Scene]: each table becomes a block and each
 * link between two distinct tables a link.
 *
 * When the diagram carries migrations, the steps walk them in order. Otherwise the steps follow the
 * link layers, starting with the tables everything points at.
 */
object SchemaSceneBuilder {

    fun buildScene(diagram: DatabaseDiagram): Scene {
        if (diagram.tables.isEmpty()) {
            // When the diagram root is empty, the message starts with "This folder" instead.
            throw StatusException(422, "${diagram.root.ifEmpty { "This folder" }} declares no tables to play.")
        }

        // distinctBy keeps the first table seen for each id, so every block id below is unique.
        val tables = diagram.tables.distinctBy { it.id }
        val tableIds = tables.map { it.id }.toSet()
        // Edges that touch an unknown id or point a table at itself are dropped. For example,
        // columns [a, b] with source "name" give the label "a, b (guessed from the name)".
        val links = diagram.edges
            .filter { it.from in tableIds && it.to in tableIds && it.from != it.to }
            .map { edge ->
                ScriptLink(
                    from = edge.from,
                    to = edge.to,
                    label = edge.columns.joinToString(", ") +
                        if (edge.source == "name") " (guessed from the name)" else "",
                    id = edge.id,
                )
            }
        // Placement constraints run from each link's target to its source.
        val constraints = ConstraintPlacement(links.map { it.to to it.from })
        // Every table gets the same cylinder look; tables with more than 12 columns get the larger value.
        val looks = tables.associate { table ->
            table.id to BlockLook(BlockShape.CYLINDER, "green", "table", if (table.columns.size > 12) 3 else 2)
        }

        // The detail lists the columns, and the source records the table's file and its line
        // range.
        val blocks = tables.map { table ->
            ScriptBlock(
                id = table.id,
                label = table.name,
                kind = "table",
                detail = describeColumns(table),
                source = DiagramSource(table.file, table.line, table.endLine),
            )
        }

        // Only the guessed edges kept as links are counted.
        val guessed = diagram.edges.count { it.source == "name" && it.from in tableIds && it.to in tableIds && it.from != it.to }
        // The guessed-link warning replaces the diagram's own note. When nothing is guessed, only
        // the first diagram note is used, and note is null if there are none.
        val note = if (guessed > 0) {
            "$guessed of the links are guessed from column names (customer_id → customers), not declared as foreign keys."
        } else {
            diagram.notes.firstOrNull()
        }

        // Layers come from grid placement over the from→to pairs, while the constraints above were
        // built from the reversed to→from pairs.
        val steps = if (diagram.migrations.isEmpty()) {
            buildLayerSteps(
                tables = tables,
                blocks = blocks,
                links = links,
                layers = constraints.createGridPlacement(blocks.map { it.id }, links.map { it.from to it.to }).layers,
                priorityById = looks.mapValues { it.value.tone },
                note = note,
            )
        } else {
            buildMigrationSteps(diagram, tables, blocks, links, note)
        }

        // The compiler gets the same constraints object used for the layers, plus the per-table
        // looks.
        val compiler = SceneCompiler(OverrideLookProvider(looks), constraints)
        // Only the first dialect is named. For example, "postgres" gives ", in postgres", and no
        // dialect gives an empty suffix.
        val dialectNote = diagram.dialects.firstOrNull()?.let { ", in $it" } ?: ""
        return compiler.compileScene(
            SceneScript(
                title = diagram.root.ifEmpty { "Schema" },
                summary = "${tables.size} tables and ${links.size} links between them$dialectNote.",
                blocks = blocks,
                links = links,
                steps = steps,
                notes = diagram.notes,
            ),
        )
    }

    /**
     * Steps for a schema without migrations. The links are inverted before summarizing, so the walk
     * starts from the tables everything references and each later step pulls in the tables that
     * reference them.
     */
    private fun buildLayerSteps(
        tables: List<DatabaseTable>,
        blocks: List<ScriptBlock>,
        links: List<ScriptLink>,
        layers: List<List<String>>,
        priorityById: Map<String, String>,
        note: String?,
    ): List<ScriptStep> {
        // This is ceiling division, so there are never more than MAX_GROUPS groups. For example,
        // 20 layers give (20+7)/8 = 3 per chunk, which makes 7 groups. With no layers the result
        // would be 0, and chunked rejects a size of 0, so coerceAtLeast(1) is needed.
        val groupSize = ((layers.size + MAX_GROUPS - 1) / MAX_GROUPS).coerceAtLeast(1)
        val groups = layers.chunked(groupSize).mapIndexed { index, layer ->
            StoryGroup(
                title = if (index == 0) "The tables everything points at" else null,
                blocks = layer.flatten(),
            )
        }
        // Each inverted link keeps the original link's key as its id, so flows refer to the same
        // link the compiler knows.
        val inverted = links.map { ScriptLink(from = it.to, to = it.from, label = it.label, id = it.key()) }
        // The mapping after summarize forces every flow in every step to be enabled.
        return ScriptSummarizer.summarize(
            blocks = blocks,
            links = inverted,
            groups = groups,
            lines = listOf("${tables.size} tables, read from the SQL files."),
            calloutText = note,
            tagStyles = priorityById,
        ).map { step -> step.copy(flows = step.flows.map { it.copy(enabled = true) }) }
    }

    private fun buildMigrationSteps(
        diagram: DatabaseDiagram,
        tables: List<DatabaseTable>,
        blocks: List<ScriptBlock>,
        links: List<ScriptLink>,
        note: String?,
    ): List<ScriptStep> {
        // Steps follow the migration order value, not the order the migrations were listed in.
        val ordered = diagram.migrations.sortedBy { it.order }
        // This uses the same ceiling division as the layer groups, so there are at most MAX_GROUPS
        // migration steps.
        val migrationGroupSize = ((ordered.size + MAX_GROUPS - 1) / MAX_GROUPS).coerceAtLeast(1)
        val introduced = mutableListOf<String>() // table ids on screen so far, in story order
        val steps = mutableListOf<ScriptStep>()

        for (chunk in ordered.chunked(migrationGroupSize)) {
            val orders = chunk.map { it.order }.toSet()
            // These are the tables created by any migration in this chunk.
            val created = tables.filter { it.migration in orders }.map { it.id }
            // Tables created in this same chunk are not also reported as altered.
            val altered = tables
                .filter { it.id !in created && it.changes.any { change -> change.migration in orders } }
            val known = introduced.toSet()
            // Only ids not yet on screen are added, so a table is never added twice.
            val enter = created.filter { it !in known }
            introduced += enter
            // Every created table is in introduced by now. An altered table is focused only if it
            // was introduced earlier; otherwise it still gets a bullet but no focus or tag.
            val onScreen = (created + altered.map { it.id }).filter { it in introduced }.toSet()

            val changeBullets = altered.map { table ->
                val texts = table.changes.filter { it.migration in orders }.joinToString("; ") { changeText(it) }
                "${table.name}: $texts"
            }
            // For example, a chunk with orders 3, 4 and 5 gives "3–5. " followed by the label of
            // migration 3 and an ellipsis.
            val title = if (chunk.size == 1) {
                "${chunk.single().order}. ${chunk.single().label}"
            } else {
                "${chunk.first().order}–${chunk.last().order}. ${chunk.first().label} …"
            }
            val bullets = mutableListOf<String>()
            // Only the file name after the last '/' is shown.
            bullets += chunk.map { "Migration ${it.order}: ${it.label} (${it.file.substringAfterLast('/')})" }
            bullets += tables.filter { it.id in created }.map { "Creates ${it.name} with ${it.columns.size} columns." }
            bullets += changeBullets

            // Links between this step's tables and any table already on screen.
            val flows = links
                .filter { (it.from in onScreen && it.to in introduced) || (it.to in onScreen && it.from in introduced) }
                .map { ScriptFlow(link = it.key(), enabled = true) }

            // Only altered tables that are on screen get the orange "altered" tag.
            steps += ScriptStep(
                title = title,
                body = bullets,
                add = enter,
                focus = onScreen.toList(),
                flows = flows,
                tags = altered.filter { it.id in onScreen }.map { table ->
                    ScriptTag(block = table.id, text = "altered", tone = "orange")
                },
            )
        }

        // Only tables with no migration at all count as orphans, and they get one extra step.
        val orphans = tables.filter { it.migration == null && it.id !in introduced }.map { it.id }
        if (orphans.isNotEmpty()) {
            introduced += orphans
            steps += ScriptStep(
                title = "Declared outside the migrations",
                body = tables.filter { it.id in orphans }
                    .map { "${it.name} (${it.file.substringAfterLast('/')})" },
                add = orphans,
                focus = orphans,
            )
        }

        // The closing step focuses and stages every block and shows every link with one dot. A
        // callout appears only when the note is non-blank.
        steps += ScriptStep(
            title = "The schema today",
            body = listOf("${tables.size} tables after ${ordered.size} migrations."),
            focus = blocks.map { it.id },
            flows = links.map { ScriptFlow(link = it.key(), enabled = true, dots = 1) },
            callout = note?.takeIf { it.isNotBlank() }?.let { ScriptCallout(kind = CalloutKind.WARN.id, text = it) },
            stage = blocks.map { it.id },
        )
        return steps
    }

    /**
     * For example, a non-nullable primary-key column "id int" becomes "id int · key · not null". A
     * column counts as a key through its own flag or through the table's primary key list.
     */
    private fun describeColumns(table: DatabaseTable): String =
        table.columns.joinToString("\n") { column ->
            "${column.name} ${column.type}" +
                (if (column.primaryKey || column.name in table.primaryKey) " · key" else "") +
                (if (!column.nullable) " · not null" else "")
        }

    private fun changeText(change: DatabaseChange): String = change.text.trim()

    /**
     * This caps the number of grouped steps in both step builders.
     */
    private const val MAX_GROUPS = 8
}
