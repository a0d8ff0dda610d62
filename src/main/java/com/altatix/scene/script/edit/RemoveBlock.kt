package com.altatix.scene.script.edit

import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptStep

/**
 * Remove a block. Its links in either direction go with it. So do its mentions in the steps,
 * including the steps inside play ways: adds, removes, stage, focus, alerts, tags, counters,
 * gates, ghosts, peeks, plays answered by it, play ways through it and the pieces of play
 * variants. Flows along the removed links are dropped too. Zones shrink around it and are
 * dropped once they span nothing.
 */
data class RemoveBlock(val id: String) : ScriptEdit {
    override fun applyTo(script: SceneScript): SceneScript {
        // A missing id throws IllegalArgumentException, so removing the same block twice fails.
        require(script.blocks.any { it.id == id }) { "there is no block $id" }
        // A link goes if either end is this block, so a link from the block to itself goes too.
        val (gone, rest) = script.links.partition { it.from == id || it.to == id }

        val steps = script.steps.map(::scrub)
        val blocks = script.blocks.filter { it.id != id }
        val pins = script.pins.filter { it.block != id }
        // Zones lose the block first; a zone left empty is then dropped.
        val zones = script.zones
            .map { it.copy(blocks = it.blocks - id) }
            .filter { it.blocks.isNotEmpty() }

        val cleared = script.copy(
            blocks = blocks,
            links = rest,
            steps = steps,
            pins = pins,
            zones = zones,
        )
        // Flows are dropped by the keys of the removed links, taken before those links left the
        // script.
        return cleared.withoutFlowsAlong(gone.map { it.key() }.toSet())
    }

    /**
     * Ways hold their own steps, so scrub recurses into them. Line peeks become null instead of
     * being filtered, so that list keeps its length.
     */
    private fun scrub(step: ScriptStep): ScriptStep = step.copy(
        add = step.add - id,
        remove = step.remove - id,
        stage = step.stage?.minus(id),
        focus = step.focus?.minus(id),
        alerts = step.alerts - id,
        tags = step.tags.filter { it.block != id },
        counters = step.counters.filter { it.block != id },
        gates = step.gates.filter { it.block != id },
        ghosts = step.ghosts - id,
        peek = step.peek?.takeIf { it.block != id },
        linePeeks = step.linePeeks.map { peek -> peek?.takeIf { it.block != id } },
        play = step.play
            ?.takeIf { it.answer != id }
            ?.let { play ->
                play.copy(
                    ways = play.ways
                        .filter { it.block != id }
                        .map { way -> way.copy(steps = way.steps.map(::scrub)) },
                    variants = play.variants.map { variant ->
                        variant.copy(
                            tags = variant.tags.filter { it.block != id },
                            alerts = variant.alerts - id,
                            counters = variant.counters.filter { it.block != id },
                            gates = variant.gates.filter { it.block != id },
                        )
                    },
                )
            }
            // a break play left without any ways is dropped
            ?.takeUnless { it.kind == "break" && it.ways.isEmpty() },
    )
}
