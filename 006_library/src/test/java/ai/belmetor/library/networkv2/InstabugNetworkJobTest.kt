/*
 * Checks that jobs queued through InstabugNetworkJob.enqueueJob run off the main thread, one at a
 * time, and that a failing job does not stop the queue. A shared counter detects overlap, a
 * synchronized list records the worker threads, and a latch waits for all three runs.
 */
package ai.belmetor.library.networkv2

import ai.belmetor.library.Belmetor
import ai.belmetor.library.InstabugNetworkJob
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class InstabugNetworkJobTest {
    @Test
    fun networkJobsRunOffTheMainThreadOneAtATime() {
        Belmetor.build(RuntimeEnvironment.getApplication(), TOKEN, SECRET)
        val threads = Collections.synchronizedList(mutableListOf<Thread>())
        val running = AtomicInteger()
        val overlaps = AtomicInteger()
        val done = CountDownLatch(3)
        val job = object : InstabugNetworkJob() {
            // Each start call queues the same body under the key CORE, so three calls queue three
            // runs.
            override fun start() = enqueueJob("CORE") {
                // Any run that finds another one still inside this body counts as an overlap; the
                // 50 ms sleep widens that window.
                if (running.incrementAndGet() > 1) overlaps.incrementAndGet()
                threads += Thread.currentThread()
                Thread.sleep(50)
                running.decrementAndGet()
                done.countDown()
                // Only the first run throws, because the list holds one thread only then. It
                // counts down first, so the latch depends on the later runs going ahead after the
                // failure.
                if (threads.size == 1) throw IllegalStateException("the first job fails")
            }
        }
        repeat(3) { job.start() }
        assertTrue("a failed job does not stop the next", done.await(5, TimeUnit.SECONDS))
        assertEquals(0, overlaps.get())
        assertTrue(threads.none { it === Looper.getMainLooper().thread })
    }
}
