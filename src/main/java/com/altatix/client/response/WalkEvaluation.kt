package com.altatix.client.response

/** One evaluated run of a function: the steps it took and how it ended. */
data class WalkEvaluation(
    val supported: Boolean,
    val steps: List<WalkStep>,
    val outcome: WalkOutcome? = null,
    val notes: List<String> = emptyList(),
) {
    /** One evaluated line, with the values it saw and the call it entered. */
    data class WalkStep(
        val line: Int,
        val kind: String,
        val note: String = "",
        val status: String = "",
        val values: List<NamedValue> = emptyList(),
        val enter: WalkCall? = null,
    )

    /** A call a step entered, and what it gave back. */
    data class WalkCall(val label: String, val result: String = "")

    /** How the run ended: its [value], or [why] it stopped and what it [needs]. */
    data class WalkOutcome(
        val kind: String,
        val value: String? = null,
        val why: String? = null,
        val needs: String? = null,
    )
}
