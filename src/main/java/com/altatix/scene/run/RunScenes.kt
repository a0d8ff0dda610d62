/*
 * Turns an activity diagram and an evaluation of one walk through it into a playable Scene.
 * `scene` rejects unusable inputs, builds blocks and links from the diagram, takes the ordered
 * visits from RunPath, packs them into at most MOST_STEPS steps, then appends an ending step for
 * the outcome. The script is compiled with per-kind looks and limits sized to that step count and
 * the packet width. `words` and `packet` format a single visit for a step body and for a flow's
 * carried text.
 */
package com.altatix.scene.run

import com.altatix.client.response.ActivityDiagram
import com.altatix.client.response.WalkEvaluation
import com.altatix.diagram.DiagramSource
import com.altatix.scene.SceneException
import com.altatix.scene.look.BlockLooks
import com.altatix.scene.look.OwnLooks
import com.altatix.scene.model.CalloutKind
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneCompiler
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptCallout
import com.altatix.scene.script.ScriptFlow
import com.altatix.scene.script.ScriptLimits
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptPeek
import com.altatix.scene.script.ScriptStep
import com.altatix.scene.script.ScriptTag

/**
 * A run of function as a [Scene].
 */
object RunScenes {

    /**
     * Cap on steps before the ending; beats are grouped so that the count never exceeds it.
     */
    const val MOST_STEPS = 8

    /**
     * Longest "name = value" text a flow may carry; longer text makes `packet` return null.
     */
    private const val PACKET = 24
    /**
     * Longest tag text shown on a block; longer tags are dropped rather than cut.
     */
    private const val BADGE = 28

    fun scene(diagram: ActivityDiagram, evaluation: WalkEvaluation): Scene {
        val label = diagram.label
        if (!diagram.supported || diagram.nodes.isEmpty()) {
            // A blank label falls back to "This function" in the message.
            throw SceneException(422, "${label.ifBlank { "This function" }} has no activity diagram to play a run on.")
        }
        if (!evaluation.supported) {
            throw SceneException(422, evaluation.notes.firstOrNull() ?: "This function's language cannot be evaluated yet.")
        }

        val nodesById = diagram.nodes.associateBy { it.id }
        // Edges whose ends are not both nodes are dropped, so every link joins two existing
        // blocks.
        val links = diagram.edges
            .filter { it.from in nodesById && it.to in nodesById }
            .map { ScriptLink(id = it.id, from = it.from, to = it.to, label = it.label) }

        val blocks = diagram.nodes.map { node ->
            ScriptBlock(
                id = node.id,
                label = node.title.ifBlank { node.kind },
                kind = node.kind,
                detail = node.text,
                source = DiagramSource(diagram.file, node.line, node.endLine, symbolId = diagram.symbolId),
            )
        }

        val visits = RunPath.visits(diagram, evaluation)
        // The message takes the evaluator's first note when there is one.
        if (visits.isEmpty()) {
            throw SceneException(422, "The run reached no step of $label: ${evaluation.notes.firstOrNull() ?: "nothing was evaluated"}.")
        }

        // Consecutive visits of the same evaluation step form one beat.
        val beats = buildList<MutableList<RunVisit>> {
            // A beat is a maximal run of visits to the same evaluation step, e.g. steps 0,0,1,0
            // give three beats [0,0], [1], [0].
            visits.forEach { visit -> if (lastOrNull()?.last()?.step == visit.step) last().add(visit) else add(mutableListOf(visit)) }
        }
        // Ceiling division: 20 beats give per = 3, so 7 groups; 8 or fewer beats give one beat per
        // step.
        val per = ((beats.size + MOST_STEPS - 1) / MOST_STEPS).coerceAtLeast(1)
        val groups = beats.chunked(per) { it.flatten() }

        // Nodes revealed so far, in order; each node is added only in the first step that visits
        // it, and the ending focuses on all of them.
        val shown = mutableListOf<String>()
        val steps = groups.map { group ->
            val reveals = group.map { it.node }.filter { it !in shown }.distinct()
            shown += reveals
            // The step is named after the last non-merge visit, so a group needs at least one such
            // visit or `last` throws.
            val main = nodesById.getValue(group.last { nodesById.getValue(it.node).kind != "merge" }.node)
            // Visits whose step index lies outside evaluation.steps, such as negative ones, are
            // skipped here.
            val step = group.lastOrNull { it.step in evaluation.steps.indices }?.let { evaluation.steps[it.step] }
            val told = buildList {
                addAll(group.mapNotNull { visit -> words(visit, nodesById.getValue(visit.node).let { it.title.ifBlank { it.kind } }) })
                // The result clause is added only when the call gave a non-blank result.
                step?.enter?.let { entered -> add("Calls ${entered.label}${if (entered.result.isBlank()) "" else ", which gives ${entered.result}"}.") }
            }
            // One flow per distinct edge, in first-traversal order.
            val traversed = group.filter { it.edge != null }.distinctBy { it.edge }
                .map { visit -> ScriptFlow(link = visit.edge!!, carry = packet(visit)) }
            ScriptStep(
                title = if (main.kind == "start") "Enters $label" else "Line ${main.line} · ${main.title.ifBlank { main.kind }}",
                body = told,
                add = reveals,
                focus = group.map { it.node }.distinct(),
                flows = traversed,
                tags = group.filter { it.values.isNotEmpty() }.associateBy { it.node }.values.mapNotNull { visit ->
                    val text = visit.values.joinToString(", ") { "${it.name} = ${it.value}" }
                    // associateBy keeps the last visit with values for each node, so a block shows
                    // only its latest values.
                    if (text.length <= BADGE) ScriptTag(block = visit.node, text = text, tone = "orange") else null
                },
                peek = ScriptPeek(block = main.id),
            )
        }

        val outcome = evaluation.outcome
        // Merge nodes are left out of the count of unreached steps.
        val never = diagram.nodes.count { it.id !in shown && it.kind != "merge" }
        val ending = ScriptStep(
            title = when (outcome?.kind) {
                "returned" -> "It returns" + (outcome.value?.let { " $it" } ?: "")
                "threw" -> "It throws" + (outcome.value?.let { " $it" } ?: "")
                "stopped" -> "The run stops here"
                else -> "It runs off the end"
            },
            body = listOfNotNull(outcome?.why, if (never > 0) "$never steps the run never reached stay as outlines: the paths not taken." else null) + evaluation.notes,
            focus = shown.toList(),
            flows = visits.mapNotNull { it.edge }.distinct().map { ScriptFlow(link = it, dots = 1) },
            callout = when (outcome?.kind) {
                "stopped" -> ScriptCallout(kind = CalloutKind.WARN.id, text = outcome.needs?.let { "To go on it needs $it." } ?: "The evaluator could not go further.")
                else -> ScriptCallout(kind = CalloutKind.INSIGHT.id, text = "Evaluated from the source with these inputs, not observed in a running program.")
            },
        )

        val script = SceneScript(
            title = "Run of $label",
            summary = "What $label does with these inputs, step by step.",
            blocks = blocks,
            links = links,
            steps = steps + ending,
            notes = diagram.notes,
        )

        val limits = ScriptLimits(
            steps = MOST_STEPS + 1,
            carry = PACKET,
            outlines = true,
        )

        val looks = OwnLooks(own = diagram.nodes.associate { it.id to BlockLooks.step(it.kind) })

        return SceneCompiler(looks, limits = limits).scene(script)
    }

    private fun words(visit: RunVisit, title: String): String? {
        val data = visit.values.joinToString(", ") { "${it.name} = ${it.value}" }
        val gloss = when (visit.status) {
            "skipped" -> " (skipped)"
            "assumed" -> " (assumed)"
            "stopped" -> " (stopped here)"
            else -> ""
        }
        val parts = listOfNotNull("$title$gloss", data.takeIf { it.isNotBlank() }, visit.note.takeIf { it.isNotBlank() })
        // A visit with a negative step and a note is told by its note alone; otherwise e.g. title
        // "check", status "skipped", x = 1 give "check (skipped) · x = 1".
        return if (visit.step < 0 && visit.note.isNotBlank()) visit.note else parts.joinToString(" · ")
    }

    /**
     * Only the first value is carried; "count = 12" fits, a text over 24 characters carries
     * nothing.
     */
    private fun packet(visit: RunVisit): String? = visit.values.firstOrNull()?.let { value -> "${value.name} = ${value.value}".takeIf { it.length <= PACKET } }
}
