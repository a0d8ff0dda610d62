package com.altatix.scene.run

import com.altatix.client.response.NamedValue

/** One card walked onto during a run, in the order it was reached. */
data class RunVisit(
    val node: String,
    val edge: String?,
    val step: Int,
    val values: List<NamedValue>,
    val note: String,
    val status: String,
)
