/*
 * Labels an ordered list of steps, with an optional block string.
 */
package com.altatix.scene.model

data class SceneWay(
    val label: String,
    val steps: List<SceneStep>,
    val block: String? = null,
)
