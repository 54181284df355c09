package ai.belmetor.library.instacapture.exception

/** A screen capture that could not be made, e.g. the activity has no window yet. */
class ScreenCapturingFailedException(message: String) : Exception(message)
