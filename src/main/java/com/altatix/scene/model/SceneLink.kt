package com.altatix.scene.model

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * A link between two nodes in the scene.
 * [from] / [to] are node ids. [label] is the row-label text
 * (e.g. `Order`). [claim] is left out of the JSON output when null.
 */
data class SceneLink(
    val id: String,
    val from: String,
    val to: String,
    val label: String,
    val expected: Boolean = false,
    val tone: String? = null,
    @get:JsonInclude(JsonInclude.Include.NON_NULL)
    val claim: String? = null,
)
