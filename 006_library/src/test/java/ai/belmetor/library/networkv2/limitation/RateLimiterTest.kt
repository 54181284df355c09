/*
 * Checks RateLimiter through its factory: inspect starts a limit from a RateLimitedException,
 * applyIfPossible drops items while that limit lasts, and reset ends it. The limit is kept per
 * feature, so limiters created separately for the same feature share it. The SDK is built first.
 */
package ai.belmetor.library.networkv2.limitation

import ai.belmetor.library.networkv2.RateLimitedException
import ai.belmetor.library.networkv2.RequestException
import ai.belmetor.library.Belmetor
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class RateLimiterTest {
    @Test
    fun aLimitDropsItemsUntilItsPeriodEndsOrAReset() {
        Belmetor.build(RuntimeEnvironment.getApplication(), TOKEN, SECRET)
        val dropped = mutableListOf<String>()
        fun limiter() = RateLimiter.Factory.create<String>(RateLimitedFeature.SESSION_REPLAY) { dropped += it }
        val limiter = limiter()
        // An ordinary RequestException such as 503 starts no limit, so nothing is dropped.
        assertFalse(limiter.inspect(RequestException(503), "a"))
        assertFalse(limiter.applyIfPossible("a"))
        assertTrue(limiter.inspect(RateLimitedException(1), "b"))
        assertTrue(limiter.applyIfPossible("c"))
        // A limiter created fresh for the same feature sees the limit set through the first one.
        assertTrue("the limit outlives its limiter", limiter().applyIfPossible("d"))
        Thread.sleep(1_000)
        // After the 1-second period, items pass again. Only c and d were dropped, because inspect
        // keeps b and e went through.
        assertFalse(limiter.applyIfPossible("e"))
        assertEquals(listOf("c", "d"), dropped)

        limiter.inspect(RateLimitedException(60), "f")
        // reset ends even a 60-second limit right away.
        limiter.reset()
        assertFalse(limiter.applyIfPossible("g"))
        // A period of 0 leaves nothing limited.
        limiter.inspect(RateLimitedException(0), "h")
        assertFalse(limiter.applyIfPossible("i"))
    }
}
