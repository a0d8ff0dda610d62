package com.altatix.client.timeline

/** One week of history; [last] is the index of the file tree as the week left it. */
data class TimelineWeek(
    val start: String,
    val end: String,
    val commits: Int,
    val authors: List<TimelineAuthor>,
    val headline: String?,
    val last: Int,
) {
    /** One author of the week. */
    data class TimelineAuthor(val name: String)
}
