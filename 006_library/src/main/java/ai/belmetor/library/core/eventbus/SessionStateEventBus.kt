package ai.belmetor.library.core.eventbus

import ai.belmetor.library.model.session.SessionState

/** Carries the legacy app session's states. */
internal class SessionStateEventBus private constructor() : EventBus<SessionState>() {
    companion object {
        private val instance = SessionStateEventBus()

        @JvmStatic
        fun getInstance(): SessionStateEventBus = instance
    }
}
