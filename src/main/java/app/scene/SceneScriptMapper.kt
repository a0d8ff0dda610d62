package app.scene

import com.altatix.scene.model.BlockShape
import com.altatix.scene.model.Scene
import com.altatix.scene.model.SceneBadge
import com.altatix.scene.model.SceneCounter
import com.altatix.scene.model.SceneFlow
import com.altatix.scene.model.SceneStep
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptCallout
import com.altatix.scene.script.ScriptCounter
import com.altatix.scene.script.ScriptFlow
import com.altatix.scene.script.ScriptGate
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptPanel
import com.altatix.scene.script.ScriptPeek
import com.altatix.scene.script.ScriptPin
import com.altatix.scene.script.ScriptPlay
import com.altatix.scene.script.ScriptRow
import com.altatix.scene.script.ScriptStep
import com.altatix.scene.script.ScriptTag
import com.altatix.scene.script.ScriptVariant
import com.altatix.scene.script.ScriptWay
import com.altatix.scene.script.ScriptZone

/**
 * Converts a [Scene] back to a [SceneScript].
 *
 * The `shown`/`unshown` differences are recomputed from frame-to-frame deltas.
 * A block keeps its own kind when the look provider resolves it; otherwise it
 * falls back to its shape's default kind, and to `box` when that doesn't
 * resolve either.
 */
object SceneScriptMapper {

    fun toScript(scene: Scene, provider: LookProvider): SceneScript {
        // The block's own kind is checked together with its id, but the shape default only by
        // label. A shape missing from shapeLabels goes straight to box.
        val blocks = scene.blocks.map { block ->
            val kind = block.kind.takeIf { provider.resolve(block.id, it) != null }
                ?: shapeLabels[block.shape]?.takeIf { provider.lookup(it) != null }
                ?: "box"

            // The tone is only written when it differs from the look's own tone.
            val forced =
                block.tone.takeIf { it.isNotBlank() && it != provider.resolve(block.id, kind)?.tone }

            ScriptBlock(
                id = block.id,
                label = block.label,
                kind = kind,
                detail = block.detail,
                tone = forced,
                source = block.source,
                path = block.path,
                logo = block.logo,
                image = block.image,
            )
        }

        val links = scene.links.map { link ->
            val generatedId = "${link.from}>${link.to}"
            // The id is written only when it differs from the generated "from>to" form, so a link
            // from a to b with id "a>b" gets none. A claim outside SceneCompiler.callClaims is
            // written as null.
            ScriptLink(
                from = link.from,
                to = link.to,
                label = link.label,
                id = link.id.takeIf { it != generatedId },
                expected = link.expected,
                tone = link.tone,
                claim = link.claim?.takeIf { it in SceneCompiler.callClaims },
            )
        }

        var previous = emptyList<String>()
        // Each step is diffed against the frame before it, and the first against an empty list, so
        // all of its items count as added. The update runs after toStep, which still needs the
        // earlier frame.
        val steps = scene.steps.map { step ->
            toStep(step, previous).also { previous = step.shown }
        }

        return SceneScript(
            title = scene.title,
            summary = scene.summary,
            blocks = blocks,
            links = links,
            steps = steps,
            notes = scene.notes,
            pins = scene.pins.map { pin ->
                ScriptPin(block = pin.block, text = pin.text, title = pin.title, id = pin.id, image = pin.image)
            },
            zones = scene.zones.map { zone ->
                ScriptZone(id = zone.id, label = zone.label, blocks = zone.blocks, tone = zone.tone)
            },
        )
    }

    private fun toStep(step: SceneStep, previous: List<String>): ScriptStep {
        val play = step.play?.let { p ->
            // Each way starts from this step's shown items and threads its own
            // frames forward, so every way starts from the same beginning.
            val ways = p.ways.map { way ->
                var carry = step.shown
                // Beats are diffed only against the beat before them; the outer step sequence's
                // previous frame is left unchanged.
                val waySteps = way.steps.map { beat -> toStep(beat, carry).also { carry = beat.shown } }
                ScriptWay(way.label, waySteps, way.block)
            }
            // Variants are compared against this step itself, not against the frame before it.
            ScriptPlay(
                kind = p.kind.id,
                prompt = p.prompt,
                answer = p.answer,
                why = p.why,
                hints = p.hints,
                ways = ways,
                label = p.label,
                variants = p.variants.map { variant ->
                    toVariant(variant.value, step, variant.step)
                },
            )
        }

        // Sets are used only for membership checks; order always comes from the lists.
        val prevSet = previous.toSet()
        val shownSet = step.shown.toSet()
        val added = step.shown.filter { it !in prevSet }
        // When the kept items followed by the added ones don't reproduce the
        // frame's order, the full frame is written out instead of differences.
        val survivors = previous.filter { it in shownSet }
        // Example: previous [a, b] and frame [b, a] give survivors [a, b] plus nothing added,
        // which differs from [b, a], so the step is written through stage with empty shown and
        // unshown. Previous [a, b] and frame [a, c] give [a] plus [c], so c is added and b
        // unshown.
        val reorders = survivors + added != step.shown
        val shown = if (reorders) emptyList() else added
        val unshown = if (reorders) emptyList() else previous.filterNot { it in shownSet }

        return ScriptStep(
            title = step.title,
            body = step.body,
            add = shown,
            remove = unshown,
            focus = step.focus,
            flows = step.flows.map(::toFlow),
            tags = step.badges.map(::toTag),
            alerts = step.alerts,
            metrics = step.metrics,
            panel = step.panel?.let { panel ->
                ScriptPanel(
                    title = panel.title,
                    rows = panel.rows.map { ScriptRow(it.label, it.value, it.mark.id) },
                    icon = panel.icon,
                )
            },
            callout = step.callout?.let { ScriptCallout(it.kind.id, it.text) },
            short = step.short,
            phase = step.phase,
            counters = step.counters.map(::toCounter),
            gates = step.gates.map { ScriptGate(it.block, it.open) },
            ghosts = step.ghosts,
            peek = step.peek?.let { ScriptPeek(it.block, it.startLine, it.endLine, it.source) },
            play = play,
            stage = step.shown.takeIf { reorders },
            linePeeks = step.linePeeks.map { peek ->
                peek?.let { ScriptPeek(it.block, it.startLine, it.endLine, it.source) }
            },
        )
    }

    /**
     * Reports only what the variant's step adds on top of the base step.
     */
    private fun toVariant(value: String, base: SceneStep, card: SceneStep): ScriptVariant {
        // Flows and badges are matched by position: the first base.flows.size entries are taken to
        // be the base's own. A base with 2 flows and a card with 3 writes only the third; a card
        // with 2 or fewer writes none.
        val extraFlows = card.flows.drop(base.flows.size)
        // Alerts, metrics, counters and gates are matched by equality instead, so an entry equal
        // to any base entry is left out wherever it sits.
        return ScriptVariant(
            value = value,
            flows = extraFlows.map(::toFlow),
            tags = card.badges.drop(base.badges.size).map(::toTag),
            alerts = card.alerts.filterNot { it in base.alerts },
            metrics = card.metrics.filterNot { it in base.metrics },
            counters = card.counters.filterNot { it in base.counters }.map(::toCounter),
            gates = card.gates.filterNot { it in base.gates }.map { ScriptGate(it.block, it.open) },
            callout = card.callout?.takeIf { it != base.callout }?.let { ScriptCallout(it.kind.id, it.text) },
        )
    }

    private fun toFlow(flow: SceneFlow) = ScriptFlow(
        link = flow.link,
        reverse = flow.reverse,
        dots = flow.dots,
        kind = flow.kind.id,
        carry = flow.carry,
        both = flow.both,
        back = flow.back,
        backKind = flow.backKind?.id,
        wait = flow.wait,
    )

    private fun toTag(badge: SceneBadge) =
        ScriptTag(badge.block, badge.text, badge.tone, badge.icon, badge.meter)

    private fun toCounter(counter: SceneCounter) =
        ScriptCounter(counter.block, counter.label, counter.value, counter.from)

    /**
     * Default kind per block shape, used when the block's own kind doesn't resolve.
     */
    private val shapeLabels = mapOf(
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
}
