package ai.belmetor.library.sessionreplay

import ai.belmetor.library.sessionreplay.model.ScreenshotLog

/** Tells which screenshots may be dropped as duplicates: the periodic (2) and interaction (3) ones. */
internal object ScreenNode {
    fun isComparable(log: ScreenshotLog): Boolean = log.source == 2 || log.source == 3
}
