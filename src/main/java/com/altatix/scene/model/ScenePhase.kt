/*
 * Immutable data record for a scene phase, optionally linked to a diagram source.
 */
package com.altatix.scene.model

import com.altatix.diagram.DiagramSource

data class ScenePhase(
    val name: String,
    val verb: String = "",
    val does: String = "",
    val tone: String = "muted",
    val source: DiagramSource? = null,
)
