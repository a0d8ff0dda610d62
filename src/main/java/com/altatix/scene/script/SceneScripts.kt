package com.altatix.scene.script

import com.altatix.scene.look.LookCatalog
import com.altatix.scene.model.BlockShape
import com.altatix.scene.model.Scene
import com.altatix.scene.model.SceneBadge
import com.altatix.scene.model.SceneCallout
import com.altatix.scene.model.SceneCounter
import com.altatix.scene.model.SceneFlow
import com.altatix.scene.model.ScenePanel
import com.altatix.scene.model.ScenePeek
import com.altatix.scene.model.SceneStep

/** Compiles a [SceneScript] from a [Scene] and a [LookCatalog]. */
object SceneScripts {
    /** Fallback kind for each [BlockShape], used when a block's own kind has no look. */
    private val SHAPED: Map<BlockShape, String> =
        mapOf(
            BlockShape.BOX to "box",
            BlockShape.CYLINDER to "database",
            BlockShape.QUEUE to "queue",
            BlockShape.SLAB to "step",
            BlockShape.STACK to "folder",
            BlockShape.SHEET to "message",
            BlockShape.PERSON to "user",
            BlockShape.CROWD to "users",
            BlockShape.DEVICE to "client",
            BlockShape.CLOUD to "internet",
            BlockShape.CLUSTER to "servers",
        )

    /**
     * Compile [scene] into a [SceneScript], resolving each block's kind against [looks]:
     * its own kind, else its shape's kind, else the generic box.
     */
    fun of(scene: Scene, looks: LookCatalog): SceneScript {
        // Each candidate kind is accepted only if the catalog has a look for it. The block's own
        // kind is looked up with its id, but the shape's kind is looked up without one. The final
        // "box" is used unchecked, so a shape missing from SHAPED still resolves.
        val blocks = scene.blocks.map { block ->
            val kind = block.kind.takeIf { looks.look(block.id, it) != null }
                ?: SHAPED[block.shape]?.takeIf { looks.look(it) != null }
                ?: "box"
            ScriptBlock(
                id = block.id,
                label = block.label,
                kind = kind,
                detail = block.detail,
                // Keep a tone only when it is not blank and departs from the resolved look's tone.
                tone = block.tone.takeIf { it.isNotBlank() && it != looks.look(block.id, kind)?.tone },
                source = block.source,
                path = block.path,
                logo = block.logo,
                image = block.image,
            )
        }

        val links = scene.links.map { link ->
            ScriptLink(
                from = link.from,
                to = link.to,
                label = link.label,
                // Omit the id when it is the default "$from>$to".
                id = link.id.takeIf { it != "${link.from}>${link.to}" },
                // Keep a claim only when it is one of the compiler's known claims.
                claim = link.claim?.takeIf { it in SceneCompiler.CLAIMS },
                expected = link.expected,
                tone = link.tone,
            )
        }

        // Each step is diffed against the shown list of the step before it; the first step
        // diffs from an empty stage.
        var carried: List<String> = emptyList()
        // map runs in list order, so carried always holds the previous step's shown list when the
        // next step is compiled. The ways under a play do not touch carried.
        val steps = scene.steps.map { step ->
            compileStep(step, carried).also { carried = step.shown }
        }

        val pins = scene.pins.map { pin ->
            ScriptPin(pin.block, pin.text, pin.title, pin.id, pin.image)
        }

        val zones = scene.zones.map { zone ->
            ScriptZone(zone.id, zone.label, zone.blocks, zone.tone)
        }

        return SceneScript(
            title = scene.title,
            summary = scene.summary,
            blocks = blocks,
            links = links,
            steps = steps,
            notes = scene.notes,
            pins = pins,
            zones = zones,
        )
    }

    /** One scene step as a [ScriptStep], diffed against the cards shown [before] it. */
    private fun compileStep(step: SceneStep, before: List<String>): ScriptStep {
        // Sets are used only for membership tests; the order of show and hide comes from the
        // lists.
        val beforeSet = before.toSet()
        val afterSet = step.shown.toSet()

        // A step with no play compiles to a null play. Variants are diffed against this host step,
        // not against the previous step.
        val play = step.play?.let { p ->
            ScriptPlay(
                kind = p.kind.id,
                prompt = p.prompt,
                answer = p.answer,
                why = p.why,
                hints = p.hints,
                // Each way's steps carry their own stage, starting from this step's shown list.
                ways = p.ways.map { way ->
                    var stage: List<String> = step.shown
                    // stage is fresh for each way, so every way starts over from the host step's
                    // shown list. It is also diffed recursively the same way as top-level steps.
                    ScriptWay(
                        label = way.label,
                        steps = way.steps.map { s ->
                            compileStep(s, stage).also { stage = s.shown }
                        },
                        block = way.block,
                    )
                },
                label = p.label,
                variants = p.variants.map { variant(it.value, step, it.step) },
            )
        }

        // A step whose shown list is not the kept old cards followed by the new ones is
        // rebuilt: it is told by its full shown list instead of show/hide deltas.
        val added = step.shown.filterNot { it in beforeSet }
        // Kept cards retain their order from before, which is what the rebuilt comparison relies
        // on.
        val kept = before.filter { it in afterSet }
        // Order matters here, not just membership. Example: before [a, b] and shown [b, a] give
        // added [] and kept [a, b]; since [a, b] differs from [b, a], the step is rebuilt.
        // Likewise, before [a] and shown [b, a] give [a, b], which is also rebuilt, because new
        // cards could only be appended after the kept ones.
        val rebuilt = (kept + added) != step.shown

        // linePeeks maps nulls through as nulls, so the compiled list keeps the same length and
        // positions as the step's list.
        return ScriptStep(
            title = step.title,
            body = step.body,
            add = if (rebuilt) emptyList() else added,
            remove = if (rebuilt) emptyList() else before.filterNot { it in afterSet },
            focus = step.focus,
            flows = step.flows.map { flow(it) },
            tags = step.badges.map { tag(it) },
            alerts = step.alerts,
            metrics = step.metrics,
            panel = step.panel?.let(::panel),
            callout = step.callout?.let(::callout),
            short = step.short,
            phase = step.phase,
            counters = step.counters.map { counter(it) },
            gates = step.gates.map { ScriptGate(it.block, it.open) },
            ghosts = step.ghosts,
            peek = step.peek?.let(::peek),
            play = play,
            stage = if (rebuilt) step.shown else null,
            linePeeks = step.linePeeks.map { it?.let(::peek) },
        )
    }

    /**
     * One scene variant as a [ScriptVariant], holding its changes relative to the host step,
     * worked out by comparing the branch step against the host.
     *
     * Flows and badges are the branch's entries past the host's count. Alerts, metrics,
     * counters and gates keep only what the branch has and the host lacks. The callout is
     * told whole whenever it differs from the host's.
     */
    private fun variant(value: String, step: SceneStep, branch: SceneStep): ScriptVariant =
        ScriptVariant(
            value = value,
            flows = branch.flows.drop(step.flows.size).map { flow(it) },
            tags = branch.badges.drop(step.badges.size).map { tag(it) },
            alerts = branch.alerts.filterNot { it in step.alerts },
            metrics = branch.metrics.filterNot { it in step.metrics },
            counters = branch.counters.filterNot { it in step.counters }.map { counter(it) },
            gates = branch.gates.filterNot { it in step.gates }.map { ScriptGate(it.block, it.open) },
            // Omitted when the host shows the same callout.
            callout = branch.callout?.takeIf { it != step.callout }?.let(::callout),
        )

    /**
     * backKind stays null when the flow has none.
     */
    private fun flow(f: SceneFlow) = ScriptFlow(
        link = f.link,
        reverse = f.reverse,
        dots = f.dots,
        // Kinds are told by their id.
        kind = f.kind.id,
        carry = f.carry,
        both = f.both,
        back = f.back,
        backKind = f.backKind?.id,
        wait = f.wait,
    )

    private fun tag(b: SceneBadge) = ScriptTag(
        block = b.block,
        text = b.text,
        tone = b.tone,
        icon = b.icon,
        meter = b.meter,
    )

    private fun counter(c: SceneCounter) = ScriptCounter(
        block = c.block,
        label = c.label,
        value = c.value,
        from = c.from,
    )

    private fun callout(c: SceneCallout) = ScriptCallout(c.kind.id, c.text)

    private fun peek(p: ScenePeek) = ScriptPeek(p.block, p.startLine, p.endLine, p.source)

    private fun panel(p: ScenePanel) = ScriptPanel(
        title = p.title,
        rows = p.rows.map { r ->
            ScriptRow(label = r.label, value = r.value, mark = r.mark.id)
        },
        icon = p.icon,
    )
}
