package app.scene

import com.altatix.scene.source.RecordingPages
import com.altatix.scene.trace.TraceTally

/**
 * Folds a recording's pages into a [TraceTally].
 */
internal suspend fun runPagesTally(pages: RecordingPages): TraceTally =
    TraceTallyBuilder.parseTally(pages.pages)
