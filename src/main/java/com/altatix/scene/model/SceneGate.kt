/*
 * Records whether a block is open, as an immutable value compared field by field.
 */
package com.altatix.scene.model

data class SceneGate(
    val block: String,
    val open: Boolean,
)
