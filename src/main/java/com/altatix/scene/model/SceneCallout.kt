/*
 * Pairs a CalloutKind with its text as an immutable value.
 */
package com.altatix.scene.model

data class SceneCallout(
    val kind: CalloutKind,
    val text: String,
)
