package ai.belmetor.library.networkv2.limitation

import ai.belmetor.library.internal.sharedpreferences.corePref
import ai.belmetor.library.networkv2.RateLimitedException
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.TimeUtils
import java.util.concurrent.TimeUnit

/**
 * Once the backend answered 429 ([RateLimitedException]) for [feature], nothing of it is sent until
 * the period ends: every item met meanwhile goes to [onLimited] (dropped) instead. The item that met
 * the 429 is kept for a later try.
 */
class RateLimiter<M> private constructor(
    private val feature: RateLimitedFeature,
    private val onLimited: (M) -> Unit,
) {
    // Kept across launches, so a limit outlives the process that met it.
    private var limitedUntil: Long by corePref("ib_rate_limited_until_${feature.name}", 0L)

    /** True while the limit lasts; [item] then went to [onLimited] and must not be sent. */
    fun applyIfPossible(item: M): Boolean {
        if (TimeUtils.currentTimeMillis() >= limitedUntil) return false
        onLimited(item)
        return true
    }

    /** True when [error] is the backend's rate limit: the limit starts; [item] stays with its caller. */
    fun inspect(error: Throwable, item: M): Boolean {
        if (error !is RateLimitedException) return false
        limitedUntil = TimeUtils.currentTimeMillis() + TimeUnit.SECONDS.toMillis(error.period.toLong())
        BelmetorSDKLogger.w("BELMETOR-Core", RateLimitedException.RATE_LIMIT_REACHED.format(feature.featureName))
        return true
    }

    /** Ends the limit once a request got through. */
    fun reset() {
        limitedUntil = 0L
    }

    object Factory {
        @JvmStatic
        fun <M> create(feature: RateLimitedFeature, onLimited: (M) -> Unit): RateLimiter<M> = RateLimiter(feature, onLimited)
    }
}
