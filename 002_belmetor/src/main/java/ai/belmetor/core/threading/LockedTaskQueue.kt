package ai.belmetor.core.threading

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * At most one caller holds the busy slot at a time. The holder must keep calling finishAndDequeue
 * until it returns null. Otherwise busy stays true and every later task is only queued, never run.
 */
public abstract class LockedTaskQueue<T : Any> {
        private val lock = ReentrantLock()
        private var busy = false

        /**
         * Returns `true` when the caller took the busy slot and should run [task] itself; otherwise the task is
         * queued and `false` is returned.
         */
        public fun tryAcquireOrEnqueue(task: T): Boolean = lock.withLock {
            if (busy) {
                enqueue(task)
                false
            } else {
                busy = true
                true
            }
        }

        /** Returns the next queued task, or `null` after releasing the busy slot when nothing is queued. */
        public fun finishAndDequeue(): T? = lock.withLock {
            // The emptiness check and the busy reset share the lock. A task enqueued concurrently
            // therefore either gets dequeued here or finds busy false and runs itself.
            if (isEmpty()) {
                busy = false
                null
            } else {
                dequeue()
            }
        }

        /**
         * The three hooks are only invoked while the lock is held.
         */
        protected abstract fun enqueue(task: T)

        protected abstract fun dequeue(): T

        protected abstract fun isEmpty(): Boolean
    }
