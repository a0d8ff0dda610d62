/*
 * Describes a flow along a link. Every field but link has a default, so SceneFlow("x") is a
 * non-reversed request flow with two dots and zero wait.
 */
package com.altatix.scene.model

data class SceneFlow(
    val link: String,
    val reverse: Boolean = false,
    val dots: Int = 2,
    val kind: FlowKind = FlowKind.REQUEST,
    val carry: String? = null,
    val both: Boolean = false,
    val back: String? = null,
    val backKind: FlowKind? = null,
    val wait: Double = 0.0,
)
