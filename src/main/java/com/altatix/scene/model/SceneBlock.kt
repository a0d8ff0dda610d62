/*
 * Holds one block of a scene as an immutable value: its text, shape, tone, glyph, position and
 * height, plus an optional DiagramSource.
 */
package com.altatix.scene.model

import com.altatix.diagram.DiagramSource

/**
 * The source field has no default and must be passed, even as null, while path, logo and image
 * default to null.
 */
data class SceneBlock(
    val id: String,
    val label: String,
    val kind: String,
    val detail: String,
    val shape: BlockShape,
    val tone: String,
    val glyph: String,
    val x: Int,
    val y: Int,
    val height: Int,
    val source: DiagramSource?,
    val path: String? = null,
    val logo: String? = null,
    val image: String? = null,
)
