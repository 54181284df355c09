package ai.belmetor.library.sessionreplay

/** Writes screenshots to the current session's directory and returns the storing result code. */
internal interface LogStore {
    fun saveScreenshotAsync(operation: ScreenshotFileOperation): Int

    /** Runs on the caller's thread. */
    fun saveScreenshot(operation: ScreenshotFileOperation): Int
}
