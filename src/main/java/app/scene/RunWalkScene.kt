package app.scene

import com.altatix.client.response.ActivityDiagram
import com.altatix.client.response.WalkEvaluation
import com.altatix.scene.model.Scene

/**
 * Renders a walk evaluation over an activity diagram as a [Scene].
 */
internal suspend fun runWalkScene(
    diagram: ActivityDiagram,
    evaluation: WalkEvaluation,
): Scene = RunSceneBuilder.buildRunScene(diagram, evaluation)
