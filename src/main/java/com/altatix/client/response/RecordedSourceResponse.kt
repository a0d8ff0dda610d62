package com.altatix.client.response

/** The recorded source of one probe source: its file, its functions and its probes' lines. */
data class RecordedSourceResponse(
    val path: String,
    val functions: List<RecordedFunction>,
    val probes: List<Int>,
) {
    /** One function of the recorded source. */
    data class RecordedFunction(val name: String, val line: Int, val endLine: Int)
}
