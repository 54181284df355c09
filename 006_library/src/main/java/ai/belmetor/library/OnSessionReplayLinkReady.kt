package ai.belmetor.library

/**
 * A callback to be invoked when the session replay link is ready.
 */
public fun interface OnSessionReplayLinkReady {
    /**
     * id may be null, so implementations must handle a missing link.
     */
    public fun onSessionReplayLinkReady(id: String?)
}
