package ai.belmetor.library.core.eventbus

import ai.belmetor.library.BelmetorState

/** Carries the SDK's state changes. */
internal class InstabugStateEventBus private constructor() : EventBus<BelmetorState>() {
    companion object {
        private val instance = InstabugStateEventBus()

        @JvmStatic
        fun getInstance(): InstabugStateEventBus = instance
    }
}
