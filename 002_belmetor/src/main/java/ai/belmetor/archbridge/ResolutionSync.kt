package ai.belmetor.archbridge

/** Fetches the phoenix rollout decision and writes or removes the architecture marker. */
interface ResolutionSync {
    fun sync()
}
