package ai.belmetor.core.runtime

import ai.belmetor.core.client.SessionEvent
import ai.belmetor.core.session.Session
import ai.belmetor.core.session.SessionState

/** Maps the in-memory [Session] to the wire [SessionEvent]. */
internal fun Session.toSessionEvent(): SessionEvent {
    // endReason goes through toWireStatus, so a NONE reason is never sent as its own status.
    return SessionEvent(
        rawSessionId = context.sessionId.hex,
        launchId = context.launchId.hex,
        durationMicros = durationMicros,
        foregroundStartMicros = foregroundStartMicros,
        stitched = stitched,
        status = endReason.toWireStatus(),
    )
}

/**
 * Maps a [SessionState] to its wire status. [SessionState.NONE] is sent as [SessionState.ABNORMAL]; all other
 * states pass through unchanged (same [status] code).
 */
internal fun SessionState.toWireStatus(): String = if (this == SessionState.NONE) {
    SessionState.ABNORMAL.status
} else {
    status
}
