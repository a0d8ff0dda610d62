/*
 * Holds an integer value and label for a block; from may be omitted.
 */
package com.altatix.scene.model

data class SceneCounter(
    val block: String,
    val label: String,
    val value: Int,
    val from: Int? = null,
)
