package ai.belmetor.core.transport.transmission

import ai.belmetor.core.platform.Clock
import ai.belmetor.core.transport.model.EnvelopeType
import ai.belmetor.core.transport.nowMillis
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds at most one merged limit per envelope type, shared across threads.
 */
internal class RateLimiter(
    private val clock: Clock,
) {
    private val rateLimits = ConcurrentHashMap<EnvelopeType, RateLimitState>()

    // On concurrent limits: latest `until`; DROP_MANY absorbs RETRY (stricter wins).
    private fun mergeStates(
        existing: RateLimitState?,
        incoming: RateLimitState,
    ): RateLimitState {
        if (existing == null) return incoming
        return RateLimitState(
            until = maxOf(existing.until, incoming.until),
            policy =
                when {
                    // DROP_MANY is never downgraded; two RETRY limits stay RETRY.
                    existing.policy == RateLimitPolicy.DROP_MANY ||
                        incoming.policy == RateLimitPolicy.DROP_MANY ->
                        RateLimitPolicy.DROP_MANY
                    else -> existing.policy
                },
        )
    }

    /**
     * Active rate limit for [type], or null if none/expired (lazy-purges expired limits).
     */
    fun activeLimitFor(type: EnvelopeType): RateLimitState? {
        val state = rateLimits[type] ?: return null
        // The bound is exclusive: at exactly until, the limit counts as expired.
        if (clock.nowMillis() >= state.until) {
            // remove(key,value) CAS-guards against a concurrent replace wiping a fresh limit
            rateLimits.remove(type, state)
            return null
        }
        return state
    }

    /**
     * Register rate limit via outcome handler.
     *
     * @param periodSeconds Non-positive = no-op.
     * @param policy Must be DROP_MANY or RETRY.
     * @throws IllegalArgumentException if DROP_ONE.
     */
    fun applyLimit(
        type: EnvelopeType,
        periodSeconds: Int,
        policy: RateLimitPolicy,
    ) {
        // This runs before the period check, so DROP_ONE throws even with a zero period.
        require(policy != RateLimitPolicy.DROP_ONE) {
            "DROP_ONE must not be registered \u2014 it is outcome-handler-only " +
                "and carries no type-wide window"
        }
        if (periodSeconds <= 0) return
        // Long math avoids Int overflow: now 1000 with 30 seconds gives 31000.
        val untilExpiry = clock.nowMillis() + periodSeconds * 1000L
        val newState = RateLimitState(policy, untilExpiry)
        // Synchronized — merge must be atomic with put
        synchronized(rateLimits) {
            // The lock serializes writers only; activeLimitFor's removal relies on value matching
            // instead.
            rateLimits[type] = mergeStates(rateLimits[type], newState)
        }
    }
}
