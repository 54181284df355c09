package ai.belmetor.library.sessionreplay.monitoring

/**
 * Include coded errors for Session Replay.
 */
internal sealed class SessionReplayException(
    val code: String,
    message: String,
    cause: Throwable?
) : Exception(message, cause)
