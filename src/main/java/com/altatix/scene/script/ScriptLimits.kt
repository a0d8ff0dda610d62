package com.altatix.scene.script

import kotlin.ranges.IntRange

/**
 * The clamps on a scene's size and phasing. These are the defaults; any value
 * can be overridden.
 */
data class ScriptLimits(
    /** The maximum number of steps. */
    val steps: Int = 12,
    /** Inclusive dots-per-motif bounds. */
    val dots: IntRange = 1..8,
    /** The maximum length of a flow's carry text. */
    val carry: Int = 24,
    /** Inclusive ways bounds. */
    val ways: IntRange = 2..4,
    /** Inclusive detour bounds. */
    val detour: IntRange = 1..3,
    /** The maximum number of hints. */
    val hints: Int = 3,
    /** Inclusive breaks bounds. */
    val breaks: IntRange = 1..4,
    /** Inclusive knob bounds. */
    val knob: IntRange = 2..5,
    /** Whether outlines are on. */
    val outlines: Boolean = false,
    /** The number of beats. */
    val beats: Int = 40,
    /** The number of phases. */
    val phases: Int = 7,
)
