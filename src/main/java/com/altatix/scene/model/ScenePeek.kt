package com.altatix.scene.model

import com.altatix.diagram.DiagramSource
import com.fasterxml.jackson.annotation.JsonInclude

/**
 * The selection a scene jumps to on open: the [startLine]..[endLine]
 * of the file.
 *
 * [source] optionally carries a [DiagramSource] and is left out of the JSON
 * output when null.
 */
data class ScenePeek(val block: String, val startLine: Int? = null, val endLine: Int? = null, @get:JsonInclude(JsonInclude.Include.NON_NULL) val source: DiagramSource? = null)
