package ai.belmetor.core.threading

import java.util.ArrayDeque

/**
 * FIFO task queue for [QueuedDispatcher].
 *
 * Coalescing queues live in [KeyedTaskQueue].
 */
internal class TaskQueue : LockedTaskQueue<Runnable>() {
    /**
     * ArrayDeque is not synchronized; these methods rely on LockedTaskQueue's locking.
     */
    private val queue = ArrayDeque<Runnable>()

    override fun enqueue(task: Runnable) {
        queue.addLast(task)
    }

    /**
     * Throws on an empty queue; callers check isEmpty() first.
     */
    override fun dequeue(): Runnable = queue.removeFirst()

    override fun isEmpty(): Boolean = queue.isEmpty()
}
