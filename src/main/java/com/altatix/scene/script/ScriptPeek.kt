package com.altatix.scene.script

import com.altatix.diagram.DiagramSource
import com.fasterxml.jackson.annotation.JsonInclude

/**
 * A peek at a block, optionally limited to a range of source lines.
 *
 * @property block     names the block to highlight.
 * @property startLine first source line to highlight.
 * @property endLine   last source line to highlight.
 * @property source    optional source being peeked; omitted from JSON when null.
 */
data class ScriptPeek(
    val block: String,
    val startLine: Int? = null,
    val endLine: Int? = null,
    @get:JsonInclude(JsonInclude.Include.NON_NULL)
    val source: DiagramSource? = null,
)
