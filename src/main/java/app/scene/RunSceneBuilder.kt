package app.scene

import com.altatix.client.response.ActivityDiagram
import com.altatix.client.response.NamedValue
import com.altatix.client.response.WalkEvaluation
import com.altatix.diagram.DiagramSource
import com.altatix.scene.model.CalloutKind
import com.altatix.scene.model.Scene
import com.altatix.scene.run.RunVisit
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
 * Turns an evaluated run of an activity diagram into a scene: one step per
 * page of visits, each with its caption, the nodes it brings in and the edges
 * it crossed, then a closing step that states the outcome.
 */
internal object RunSceneBuilder {

    /** How many pages the run is spread over at most. Beyond this several
     *  bouts of visits are folded into one page. */
    private const val MAX_PAGES = 8

    fun buildRunScene(diagram: ActivityDiagram, evaluation: WalkEvaluation): Scene {
        if (!diagram.supported || diagram.nodes.isEmpty()) {
            throw StatusException(422, "${diagram.label.ifBlank { "This function" }} has no activity diagram to play a run on.")
        }
        if (!evaluation.supported) {
            // The evaluator's first note explains why it could not run. A generic message is used
            // only when there are no notes.
            throw StatusException(422, evaluation.notes.firstOrNull()
                ?: "This function's language cannot be evaluated yet.")
        }

        // getValue below throws if a visit names a node id missing from the diagram.
        val byId = diagram.nodes.associateBy { it.id }
        // Edges with an endpoint that is not a node are dropped, so every link joins two blocks.
        val edges = diagram.edges
            .filter { it.from in byId && it.to in byId }
            .map { ScriptLink(from = it.from, to = it.to, label = it.label, id = it.id) }

        val blocks = diagram.nodes.map { node ->
            ScriptBlock(
                id = node.id,
                label = node.title.ifBlank { node.kind },
                kind = node.kind,
                detail = node.text,
                source = DiagramSource(diagram.file, node.line, node.endLine, diagram.symbolId),
            )
        }

        val visits = FlowTracer.traceRun(diagram, evaluation)
        // Fails before paging, because grouping and paging assume at least one visit.
        if (visits.isEmpty()) {
            throw StatusException(422,
                "The run reached no step of ${diagram.label}: ${evaluation.notes.firstOrNull() ?: "nothing was evaluated"}.")
        }

        // Consecutive visits with the same evaluation step belong to one unit
        // of action, which the script says once.
        val bouts = mutableListOf<MutableList<RunVisit>>()
        for (visit in visits) {
            val last = bouts.lastOrNull()
            // Only adjacent visits with equal step are merged. A step that recurs later starts a
            // new bout.
            if (last != null && last.last().step == visit.step) last.add(visit) else bouts.add(mutableListOf(visit))
        }
        // The page count is capped, so a long run takes several bouts per page.
        val perPage = ((bouts.size + MAX_PAGES - 1) / MAX_PAGES).coerceAtLeast(1)
        // Ceiling division keeps the page count at most MAX_PAGES. For example, 20 bouts give (20
        // + 7) / 8 = 3 bouts per page, so 7 pages. A page can hold several steps' visits.
        val pages = bouts.chunked(perPage).map { it.flatten() }

        val everInFrame = mutableListOf<String>()
        val steps = pages.map { page ->
            val frame = page.map { it.node }
            // Only nodes not seen on an earlier page are revealed. Each node enters once, in
            // first-visit order, and everInFrame then records every node the run reached.
            val entering = frame.filter { it !in everInFrame }.distinct()
            everInFrame.addAll(entering)

            // Merge nodes are never the current node. A page made only of merge visits makes last
            // throw NoSuchElementException.
            val current = page.last { byId.getValue(it.node).kind != "merge" }
            val node = byId.getValue(current.node)
            // A visit's step can fall outside evaluation.steps, for example below zero. Only
            // in-range steps are looked up, so the page may have no call to describe.
            val pageEvalStep = page.lastOrNull { it.step in evaluation.steps.indices }?.let { evaluation.steps[it.step] }
            val onPage = if (node.kind == "start") "Enters ${diagram.label}"
                else "Line ${node.line} · ${node.title.ifBlank { node.kind }}"

            ScriptStep(
                title = onPage,
                // One sentence per visit on this page, then the call the
                // walker dove into, if there was one.
                body = page.mapNotNull { it.describe(byId.getValue(it.node).let { n -> n.title.ifBlank { n.kind } }) } +
                    listOfNotNull(pageEvalStep?.enter?.let {
                        "Calls ${it.label}${it.result.takeIf { r -> r.isNotBlank() }?.let { r -> ", which gives $r" } ?: ""}."
                    }),
                add = entering,
                focus = frame.distinct(),
                flows = page.filter { it.edge != null }.distinctBy { it.edge }
                    .map { ScriptFlow(link = it.edge!!, carry = it.flowLabel()) },
                // Peek at the current node.
                peek = ScriptPeek(block = current.node),
                // The last visit per node with values; only the short ones.
                tags = page.filter { it.values.isNotEmpty() }.associateBy { it.node }.values
                    .mapNotNull { visit -> visit.values.joinToString(", ") { it.render() }
                        .takeIf { it.length <= 28 }
                        ?.let { ScriptTag(block = visit.node, text = it, tone = "orange") } },
            )
        }

        val outcome = evaluation.outcome
        // Merge nodes are left out of the count, matching their exclusion as the current node.
        val unreached = diagram.nodes.count { it.id !in everInFrame && it.kind != "merge" }
        val ending = when (outcome?.kind) {
            "stopped" -> "The run stops here"
            "returned" -> "It returns" + (outcome.value?.let { " $it" } ?: "")
            "threw" -> "It throws" + (outcome.value?.let { " $it" } ?: "")
            else -> "It runs off the end"
        }

        val closing = ScriptStep(
            title = ending,
            // The outcome's reason, the unreached count, then the evaluator's notes.
            body = listOfNotNull(
                outcome?.why,
                if (unreached > 0) "$unreached steps the run never reached stay as outlines: the paths not taken." else null,
            ) + evaluation.notes,
            // Every node the run reached.
            focus = everInFrame.toList(),
            flows = visits.mapNotNull { it.edge }.distinct().map { ScriptFlow(link = it, dots = 1) },
            callout = if (outcome?.kind == "stopped")
                ScriptCallout(kind = CalloutKind.WARN.id, text = outcome.needs?.let { "To go on it needs $it." }
                    ?: "The evaluator could not go further.")
            else
                ScriptCallout(kind = CalloutKind.INSIGHT.id, text = "Evaluated from the source with these inputs, not observed in a running program."),
        )

        val script = SceneScript(
            title = "Run of ${diagram.label}",
            summary = "What ${diagram.label} does with these inputs, step by step.",
            blocks = blocks,
            links = edges,
            steps = steps + closing,
            notes = diagram.notes,
        )
        // One step beyond MAX_PAGES leaves room for the closing step after the last page.
        val limits = ScriptLimits(steps = MAX_PAGES + 1, carry = 24, outlines = true)
        // Looks are chosen by node kind, so nodes of the same kind share a look.
        val looks = diagram.nodes.associate { it.id to BlockLookResolver.findLookByName(it.kind) }
        return SceneCompiler(OverrideLookProvider(looks), limits = limits).compileScene(script)
    }

    /** The first value a visit bound, if it is short enough to label its edge. */
    private fun RunVisit.flowLabel(): String? =
        values.firstOrNull()?.let { "${it.name} = ${it.value}" }?.takeIf { it.length <= 24 }

    /** What one visit of the run said about the program. */
    private fun RunVisit.describe(name: String): String {
        val bound = values.joinToString(", ") { it.render() }
        val marker = when (status) {
            "stopped" -> " (stopped here)"
            "assumed" -> " (assumed)"
            "skipped" -> " (skipped)"
            else -> ""
        }
        // With step below zero and a blank note, the general name-marker-values form is used.
        return when {
            // A visit outside the evaluated steps shows its note alone.
            step < 0 && note.isNotBlank() -> note
            else -> listOfNotNull("$name$marker", bound.takeIf { it.isNotBlank() }, note.takeIf { it.isNotBlank() })
                .joinToString(" · ")
        }
    }

    private fun NamedValue.render() = "$name = $value"
}
