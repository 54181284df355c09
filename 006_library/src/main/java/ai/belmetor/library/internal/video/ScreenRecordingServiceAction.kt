package ai.belmetor.library.internal.video

/** What a running screen recording is told to do. */
internal object ScreenRecordingServiceAction {
    enum class CustomeActions {
        /** Stop recording and keep what was recorded. */
        STOP_TRIM_KEEP,
    }
}
