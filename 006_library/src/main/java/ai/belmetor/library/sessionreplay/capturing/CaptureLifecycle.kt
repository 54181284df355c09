package ai.belmetor.library.sessionreplay.capturing

/** A screenshot capture that can be started and closed. */
internal interface CaptureLifecycle {
    fun start()

    fun close()
}
