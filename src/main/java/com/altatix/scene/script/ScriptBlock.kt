/*
 * Holds one scene element as plain data: a required id, label and kind, with detail defaulting to
 * empty and tone, diagram source, path, logo and image defaulting to null.
 */
package com.altatix.scene.script

import com.altatix.diagram.DiagramSource

data class ScriptBlock(
    val id: String,
    val label: String,
    val kind: String,
    val detail: String = "",
    val tone: String? = null,
    val source: DiagramSource? = null,
    val path: String? = null,
    val logo: String? = null,
    val image: String? = null,
)
