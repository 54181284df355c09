package ai.belmetor.library

/** The SDK's current state: enabled once built and while the host keeps it enabled. */
object BelmetorStateProvider {
    @JvmStatic
    fun getInstance(): BelmetorStateProvider = this

    fun getState(): BelmetorState = if (Belmetor.isEnabled()) BelmetorState.ENABLED else BelmetorState.DISABLED
}
