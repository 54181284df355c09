package ai.belmetor.core.threading

public class KeyedTaskQueue : LockedTaskQueue<Runnable>() {
        private val pending = LinkedHashMap<Any, Runnable>()

        protected override fun enqueue(task: Runnable) {
            // A task with an already pending key replaces it but keeps the earlier queue position.
            // A plain Runnable is its own key.
            pending[(task as? KeyedRunnable)?.key ?: task] = task
        }

        protected override fun dequeue(): Runnable {
            // Only called after isEmpty() returned false under the lock, so next() cannot fail.
            val it = pending.entries.iterator()
            val entry = it.next()
            it.remove()
            return entry.value
        }

        protected override fun isEmpty(): Boolean = pending.isEmpty()
    }
