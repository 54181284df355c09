package ai.belmetor.library.sessionreplay.recorder

/** Records a session's screenshots while it runs. */
internal interface ScreenshotLogListener {
    fun startCapturing()

    fun refreshCapturing()

    fun close()
}
