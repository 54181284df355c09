package ai.belmetor.core.client

import ai.belmetor.core.session.SessionContext

/**
 * The client seam the product calls to commit events and sessions.
 */
public interface Client {

    /** Commits a terminal event (crash / internal error) with its session [context]. */
    public fun captureTerminalEvent(
        event: Event,
        context: SessionContext,
    ): Boolean

    /** Commits a session event; the default commits nothing and returns `false`. */
    public fun captureSession(event: SessionEvent, context: SessionContext): Boolean = false

    /** Commits a non-terminal event; the default does nothing. */
    public fun captureEvent(event: Event) {}

    /** Drains the enqueued live-data payloads; the default does nothing. */
    public fun drainLiveData() {}

    /** Releases the client. */
    public fun shutdown()
}
