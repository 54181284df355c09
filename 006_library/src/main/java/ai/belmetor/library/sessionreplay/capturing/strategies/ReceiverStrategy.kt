/*
 * Holds one optional listener and forwards screenshot logs to it. Start does nothing, and close
 * detaches the listener.
 */
package ai.belmetor.library.sessionreplay.capturing.strategies

import ai.belmetor.library.sessionreplay.capturing.CaptureLifecycle
import ai.belmetor.library.sessionreplay.capturing.CaptureListener
import ai.belmetor.library.sessionreplay.model.ScreenshotLog

/**
 * A strategy that sends received logs to the registered receiver.
 */
internal class ReceiverStrategy : CaptureLifecycle {

    private var receiver: CaptureListener? = null

    fun sendLog(log: ScreenshotLog) {
        // With no receiver set, or after close, the log is dropped silently.
        receiver?.receive(log)
    }

    fun setReceiver(receiver: CaptureListener) {
        this.receiver = receiver
    }

    override fun start() {
    }

    override fun close() {
        receiver = null
    }
}
