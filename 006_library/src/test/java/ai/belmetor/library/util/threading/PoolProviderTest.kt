/*
 * Checks postOrderedIOTask. Tasks posted under one key run one at a time in posting order, and a
 * different key is not held up by them. A task that throws does not stop later tasks of its key.
 */
package ai.belmetor.library.util.threading

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PoolProviderTest {
    @Test
    fun tasksOfOneKeyRunInOrderWhileOtherKeysRun() {
        val gate = CountDownLatch(1)
        val seen = Collections.synchronizedList(mutableListOf<Int>())
        val done = CountDownLatch(20)
        // This first task holds key "a" until the gate opens, so all twenty tasks queue behind it.
        PoolProvider.postOrderedIOTask("a") { gate.await() }
        for (i in 1..20) {
            PoolProvider.postOrderedIOTask("a") {
                // Sleeps of 0 to 2 ms vary per task, so tasks running concurrently or out of order
                // would likely show up in the seen list.
                Thread.sleep(i % 3L)
                seen += i
                done.countDown()
            }
        }
        val other = CountDownLatch(1)
        PoolProvider.postOrderedIOTask("b") { other.countDown() }
        // Key "b" finishes while "a" is still blocked.
        assertTrue("key b does not wait for key a", other.await(5, TimeUnit.SECONDS))
        // None of key "a"'s queued tasks may have run before the gate opens.
        assertEquals(emptyList<Int>(), seen.toList())
        gate.countDown()
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertEquals((1..20).toList(), seen.toList())
    }

    @Test
    fun aThrowingTaskDoesNotBlockItsKey() {
        val release = CountDownLatch(1)
        val next = CountDownLatch(1)
        PoolProvider.postOrderedIOTask("k") {
            release.await()
            // The task throws only after release, so the next task under "k" is already queued
            // when the failure happens.
            throw IllegalStateException("task failed")
        }
        PoolProvider.postOrderedIOTask("k") { next.countDown() }
        release.countDown()
        // The next task still runs after the failure.
        assertTrue(next.await(5, TimeUnit.SECONDS))
    }
}
