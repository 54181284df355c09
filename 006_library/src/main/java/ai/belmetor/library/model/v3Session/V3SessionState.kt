package ai.belmetor.library.model.v3Session

/** The state V3SessionManager keeps: a running session or none. */
internal sealed class V3SessionState {
    class Started(val session: IBGInMemorySession) : V3SessionState()

    object Finished : V3SessionState()
}
