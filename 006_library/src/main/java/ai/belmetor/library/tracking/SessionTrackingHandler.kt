package ai.belmetor.library.tracking

/** Watches for the screen turning off while a session runs. */
internal interface SessionTrackingHandler {
    /** Runs [task] each time the screen turns off, until [endSession]. */
    fun observe(task: BackgroundTask)

    /** Stops watching; the next [observe] starts again. */
    fun endSession()
}
