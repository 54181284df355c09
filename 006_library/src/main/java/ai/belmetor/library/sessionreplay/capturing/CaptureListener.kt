package ai.belmetor.library.sessionreplay.capturing

import ai.belmetor.library.sessionreplay.model.ScreenshotLog

/** Receives the screenshot logs of the captures. */
internal interface CaptureListener {
    val lastLogTimestamp: Long
    val lastLogSource: Int?

    fun shouldReceive(source: Int): Boolean

    fun receive(log: ScreenshotLog)
}
