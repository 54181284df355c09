package ai.belmetor.library

/** The SDK's current state: enabled once built and while the host keeps it enabled. */
class BelmetorStateProvider private constructor() {
    fun getState(): BelmetorState = if (Belmetor.isEnabled()) BelmetorState.ENABLED else BelmetorState.DISABLED

    companion object {
        private val instance = BelmetorStateProvider()

        @JvmStatic
        fun getInstance(): BelmetorStateProvider = instance
    }
}
