package ai.belmetor.library.networkv2.limitation

/** A feature whose requests the backend may rate limit; [featureName] names it in the log. */
enum class RateLimitedFeature(val featureName: String) {
    SESSION_REPLAY("Session Replay"),
}
