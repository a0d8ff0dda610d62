package app.scene

import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptStep

/**
 * Returns [script] with every flow whose link is in [flowOnlyFiles] removed, recursively: each
 * step's own flows, the steps of its play's ways, and its play's variants' flows. An empty set
 * returns [script] unchanged.
 */
fun pruneFlows(
    script: SceneScript,
    flowOnlyFiles: Set<String>,
): SceneScript {
    // Returns the same instance rather than a copy.
    if (flowOnlyFiles.isEmpty()) return script
    return script.copy(steps = script.steps.map { pruneStep(flowOnlyFiles, it) })
}

private fun pruneStep(
    flowOnlyFiles: Set<String>,
    step: ScriptStep,
): ScriptStep {
    val flows = step.flows.filterNot { it.link in flowOnlyFiles }
    // Way steps are pruned recursively. Variants only have their own flows filtered, one level
    // deep.
    val play =
        step.play?.let { method ->
            method.copy(
                ways =
                    method.ways.map { way ->
                        way.copy(steps = way.steps.map { pruneStep(flowOnlyFiles, it) })
                    },
                variants =
                    method.variants.map { variant ->
                        variant.copy(flows = variant.flows.filterNot { it.link in flowOnlyFiles })
                    },
            )
        }
    return step.copy(flows = flows, play = play)
}
