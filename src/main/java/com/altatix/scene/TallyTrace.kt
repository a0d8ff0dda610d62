package com.altatix.scene

import com.altatix.scene.source.RecordingPages
import com.altatix.scene.trace.TraceEvents
import com.altatix.scene.trace.TraceTally

/** Tally the recorded trace pages. */
internal suspend fun tallyTrace(pages: RecordingPages): TraceTally = TraceEvents.tally(pages.pages)
