package com.altatix.client.response

/** One recording: what it recorded and what it lost. */
data class RecordingResponse(
    val target: RecordingTarget,
    val loss: RecordingLoss,
    val evicted: Long = 0,
) {
    /** What the recording ran. */
    data class RecordingTarget(val kind: String, val name: String)

    /** The events the recording lost, by where they were lost. */
    data class RecordingLoss(
        val overflow: Long = 0,
        val collector: Long = 0,
        val unreported: Long = 0,
        val lanes: Long = 0,
    )
}
