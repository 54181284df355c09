package ai.belmetor.library.sessionV3.manager

import ai.belmetor.library.model.v3Session.IBGInMemorySession
import ai.belmetor.library.model.v3Session.V3SessionState

/** Keeps the v3 session state and gives the running session. */
internal interface V3SessionStateManager {
    fun currentSession(): IBGInMemorySession?

    fun updateState(state: V3SessionState)
}
