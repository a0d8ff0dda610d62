package com.altatix.scene.script.edit

import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptStep

/**
 * Remove a link, together with the flows along it.
 */
data class RemoveLink(val key: String) : ScriptEdit {
    override fun applyTo(script: SceneScript): SceneScript {
        // An unknown key throws IllegalArgumentException.
        require(script.links.any { it.key() == key }) { "there is no link $key" }
        val cleared = script.copy(links = script.links.filter { it.key() != key })
        // Flows along the link are dropped by the same key.
        return cleared.withoutFlowsAlong(setOf(key))
    }
}

/** Remove every flow whose `link` is in [keys], also inside each step's play ways and variants. */
internal fun SceneScript.withoutFlowsAlong(keys: Set<String>): SceneScript {
    // An empty set matches nothing, so skip copying.
    if (keys.isEmpty()) return this
    return copy(steps = steps.map { it.withoutFlowsAlong(keys) })
}

/**
 * Recurses into each play way's steps, so nested ways at any depth lose the flows too.
 */
private fun ScriptStep.withoutFlowsAlong(keys: Set<String>): ScriptStep = copy(
    flows = flows.filterNot { it.link in keys },
    play = play?.let { play ->
        play.copy(
            ways = play.ways.map { way -> way.copy(steps = way.steps.map { it.withoutFlowsAlong(keys) }) },
            variants = play.variants.map { variant -> variant.copy(flows = variant.flows.filterNot { it.link in keys }) },
        )
    },
)
