/*
 * Pairs a string value with the step that goes with it.
 */
package com.altatix.scene.model

data class SceneVariant(
    val value: String,
    val step: SceneStep,
)
