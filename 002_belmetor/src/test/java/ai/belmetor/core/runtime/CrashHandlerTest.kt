/*
 * Exercises CrashHandler, which passes every uncaught exception on to the previous handler and
 * hands a bound UncaughtExceptionSink one crash. It also covers binding and unbinding sinks,
 * rethrowing when there is no previous handler, and installing as the default handler.
 */
package ai.belmetor.core.runtime

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Test

class CrashHandlerTest {
    private val previous = mutableListOf<Throwable>()
    /**
     * The lambda is the previous handler and records every throwable it receives.
     */
    private val handler = CrashHandler { _, t -> previous += t }

    private class Sink(val fail: Boolean = false) : UncaughtExceptionSink {
        val seen = mutableListOf<Throwable>()
        override fun onUncaughtException(thread: Thread, throwable: Throwable) {
            seen += throwable
            if (fail) throw IllegalStateException("sink failed")
        }
    }

    @Test
    fun oneCrashReachesTheSinkAndEveryCrashThePreviousHandler() {
        val first = RuntimeException("first")
        val second = RuntimeException("second")
        // Before any sink is bound, the crash goes only to the previous handler.
        handler.uncaughtException(Thread.currentThread(), RuntimeException("before any sink"))
        val sink = Sink(fail = true)
        handler.bind(sink)
        handler.uncaughtException(Thread.currentThread(), first)
        handler.uncaughtException(Thread.currentThread(), second)
        // The sink sees only the first crash, even though it threw while handling it. The previous
        // handler still gets all three crashes.
        assertEquals(listOf(first), sink.seen)
        assertEquals(listOf("before any sink", "first", "second"), previous.map { it.message })
    }

    @Test
    fun unbindKeepsANewerSink() {
        val old = Sink()
        val newer = Sink()
        handler.bind(old)
        handler.bind(newer)
        // unbind removes only the sink it names, so the newer sink stays bound.
        handler.unbind(old)
        val crash = RuntimeException("crash")
        handler.uncaughtException(Thread.currentThread(), crash)
        assertEquals(listOf(crash), newer.seen)
        assertEquals(emptyList<Throwable>(), old.seen)
    }

    @Test
    fun withoutPreviousHandlerTheCrashIsRethrown() {
        val crash = RuntimeException("crash")
        try {
            // With no previous handler, the same throwable instance is rethrown.
            CrashHandler(null).uncaughtException(Thread.currentThread(), crash)
            fail("not rethrown")
        } catch (t: Throwable) {
            assertSame(crash, t)
        }
    }

    @Test
    fun installWrapsTheDefaultHandlerOnce() {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        try {
            Thread.setDefaultUncaughtExceptionHandler { _, t -> previous += t }
            // install puts the handler in as the JVM default and wraps the handler that was there
            // before. A second install returns the same instance. The finally block restores the
            // original default so that other tests are unaffected.
            val installed = CrashHandler.install()
            assertSame(installed, Thread.getDefaultUncaughtExceptionHandler())
            assertSame(installed, CrashHandler.install())
            val crash = RuntimeException("crash")
            installed.uncaughtException(Thread.currentThread(), crash)
            assertEquals(listOf(crash), previous)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}
