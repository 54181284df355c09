package ai.belmetor.library.sessionV3.manager

import ai.belmetor.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.library.model.v3Session.IBGInMemorySession
import ai.belmetor.library.model.v3Session.IBGSessionMapper
import ai.belmetor.library.model.v3Session.V3SessionState
import ai.belmetor.library.util.threading.PoolProvider

/**
 * Manager responsible for handling V3 session state. It stores the current V3 session state and
 * provides methods to access it.
 */
internal object V3SessionManager : V3SessionStateManager {
    // Volatile ensures visibility; synchronized provides atomicity.
    @Volatile
    private var currentState: V3SessionState? = null

    override fun currentSession(): IBGInMemorySession? {
        synchronized(this) {
            val state = currentState
            // Any state other than Started, including null, yields no session.
            return (state as? V3SessionState.Started)?.session
        }
    }

    override fun updateState(state: V3SessionState) {
        synchronized(this) {
            // The state is stored before the event is queued, so currentSession() can return the
            // new session before its start event is published.
            currentState = state
        }
        // Dispatch on the ordered IO executor so session events are published in order.
        PoolProvider.postOrderedIOTask("V3-Event") { handleState(state) }
    }

    private fun handleState(state: V3SessionState) {
        // Only Started and Finished publish events; other states are stored without notifying.
        when (state) {
            is V3SessionState.Started -> postSessionStarted(state.session)
            V3SessionState.Finished -> postSessionFinished()
            else -> {}
        }
    }

    private fun postSessionStarted(session: IBGInMemorySession) {
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.V3Session.V3SessionStarted)
        IBGSessionMapper.getAsForegroundStartEvent(session)?.let { IBGCoreEventPublisher.post(it) }
    }

    private fun postSessionFinished() {
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.V3Session.V3SessionFinished)
    }
}
