/*
 * Bundles a list of timeline weeks with a list of file names, as an immutable value.
 */
package com.altatix.scene.history

import com.altatix.client.timeline.TimelineWeek

data class HistoryPeriod(val weeks: List<TimelineWeek>, val files: List<String>)
