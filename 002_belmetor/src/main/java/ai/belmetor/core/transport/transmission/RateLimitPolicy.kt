package ai.belmetor.core.transport.transmission

/**
 * Policy applied when rate limited.
 */
enum class RateLimitPolicy {
    /** Drop only the rate-limited item. Outcome-handler use only — never registered via applyLimit. */
    DROP_ONE,

    /** Block the entire type until [RateLimitState.until]. */
    DROP_MANY,

    /** Delay retry of this envelope but don't discard. */
    RETRY,
    /**
     * The semicolon ends the entries so the companion can follow.
     */
    ;

    /**
     * Input is trimmed and compared case-insensitively; null or unknown values fall back to RETRY.
     */
    companion object {
        /** Parse from a policy value. Defaults to RETRY. */
        fun fromValue(value: String?): RateLimitPolicy =
            when (value?.trim()?.uppercase()) {
                "DROP_ONE" -> DROP_ONE
                "DROP_MANY" -> DROP_MANY
                "RETRY" -> RETRY
                else -> RETRY
            }
    }
}
