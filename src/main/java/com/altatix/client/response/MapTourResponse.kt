package com.altatix.client.response

/** A reading tour of the code base, stop by stop. */
data class MapTourResponse(
    val steps: List<TourStep>,
    val notes: List<String> = emptyList(),
    val stale: Boolean = false,
    val evidence: String = "",
    val model: String? = null,
) {
    /** One stop of the tour and the files it reads. */
    data class TourStep(val title: String, val detail: String, val files: List<String>)
}
