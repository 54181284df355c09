package ai.belmetor.core.transport.transmission

import ai.belmetor.core.platform.Clock
import ai.belmetor.core.transport.model.EnvelopeType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class RateLimiterTest {
    private var nowMs = 10_000L
    private val clock = object : Clock {
        override val nanoTime get() = nowMs * 1_000_000L
        override val monotonicNanos get() = nanoTime
    }
    private val limiter = RateLimiter(clock)

    @Test
    fun aLimitHoldsItsTypeUntilTheWindowEnds() {
        limiter.applyLimit(EnvelopeType.BLOCK, 2, RateLimitPolicy.RETRY)
        assertEquals(RateLimitState(RateLimitPolicy.RETRY, 12_000), limiter.activeLimitFor(EnvelopeType.BLOCK))
        assertNull(limiter.activeLimitFor(EnvelopeType.SESSION_END))
        nowMs = 11_999
        assertEquals(RateLimitPolicy.RETRY, limiter.activeLimitFor(EnvelopeType.BLOCK)?.policy)
        nowMs = 12_000
        assertNull(limiter.activeLimitFor(EnvelopeType.BLOCK))
    }

    @Test
    fun overlappingLimitsKeepTheLaterEndAndTheStricterPolicy() {
        limiter.applyLimit(EnvelopeType.BLOCK, 30, RateLimitPolicy.DROP_MANY)
        limiter.applyLimit(EnvelopeType.BLOCK, 5, RateLimitPolicy.RETRY)
        assertEquals(RateLimitState(RateLimitPolicy.DROP_MANY, 40_000), limiter.activeLimitFor(EnvelopeType.BLOCK))
        limiter.applyLimit(EnvelopeType.BLOCK, 60, RateLimitPolicy.RETRY)
        assertEquals(RateLimitState(RateLimitPolicy.DROP_MANY, 70_000), limiter.activeLimitFor(EnvelopeType.BLOCK))
    }

    @Test
    fun emptyWindowsAreIgnoredAndDropOneIsNeverRegistered() {
        limiter.applyLimit(EnvelopeType.BLOCK, 0, RateLimitPolicy.RETRY)
        assertNull(limiter.activeLimitFor(EnvelopeType.BLOCK))
        assertThrows(IllegalArgumentException::class.java) {
            limiter.applyLimit(EnvelopeType.BLOCK, 5, RateLimitPolicy.DROP_ONE)
        }
    }
}
