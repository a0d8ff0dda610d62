package com.altatix.client.timeline

/** A branch's Git history, week by week. */
data class TimelineResponse(
    val branch: String?,
    val commits: Int,
    val weeks: List<TimelineWeek>,
)
