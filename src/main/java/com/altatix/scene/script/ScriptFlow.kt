package com.altatix.scene.script

import com.fasterxml.jackson.annotation.JsonCreator

/**
 * A flow: a motion along a link, with the message and form carried while it moves.
 *
 * A flow carries any of these parts:
 *  - **intent**: [kind] and [carry];
 *  - **materiality**: [reverse] and [dots];
 *  - **display**: [both] and [wait];
 *  - **paired reply**: [back] and [backKind].
 *
 * ## JSON
 *
 * Besides the full object, a flow can be given as a bare link string
 * (`'flows': ['a>b']`), in which case every other part takes its default.
 */
data class ScriptFlow(
    /** Which connection runs, as `'from>to'`. */
    val link: String,
    /** Whether the motion runs against the link's direction. */
    val reverse: Boolean = false,
    /** The number of dots in the motif. */
    val dots: Int = 2,
    /** The shape type of the flow. */
    val kind: String = "request",
    /** A short caption carried by the flow. */
    val carry: String? = null,
    /** Whether the connection runs both ways. */
    val both: Boolean = false,
    /** A paired reply carried on the return trip. */
    val back: String? = null,
    /** The shape type of the [back] return trip. */
    val backKind: String? = null,
    /** How long the strand dwells after its motif. */
    val wait: Double = 0.0,
) {
    /**
     * Jackson calls of when a flow is given as a bare string, so 'a>b' becomes a flow with link
     * a>b and every other part at its default.
     */
    companion object {
        /**
         * JvmStatic makes of a static method on ScriptFlow itself, which is where Jackson looks
         * for a factory creator.
         */
        @JvmStatic
        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        fun of(link: String): ScriptFlow = ScriptFlow(link = link)
    }
}
