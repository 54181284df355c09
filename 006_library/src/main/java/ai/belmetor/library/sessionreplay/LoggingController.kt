package ai.belmetor.library.sessionreplay

import ai.belmetor.library.sessionreplay.model.ScreenshotLog
import ai.belmetor.library.sessionreplay.model.SessionLog
import java.util.concurrent.Future

/** Decides whether a session log or screenshot may be stored, and counts what was written. */
internal interface LoggingController {
    fun start(aggregateSize: Future<*>)

    fun stop()

    fun getLogStorageStatus(log: SessionLog): Int

    fun onLogWritten(bytesCount: Int)

    fun getScreenshotStorageStatus(log: ScreenshotLog): Int

    fun onScreenshotWritten(bytesCount: Long)
}
