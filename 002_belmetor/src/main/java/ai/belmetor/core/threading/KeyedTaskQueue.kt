package ai.belmetor.core.threading

public class KeyedTaskQueue : LockedTaskQueue<KeyedRunnable>() {
        private val pending = LinkedHashMap<Any, KeyedRunnable>()

        protected override fun enqueue(task: KeyedRunnable) {
            // A task with an already pending key replaces it but keeps the earlier queue position.
            pending[task.key] = task
        }

        protected override fun dequeue(): KeyedRunnable {
            // Only called after isEmpty() returned false under the lock, so next() cannot fail.
            val it = pending.entries.iterator()
            val entry = it.next()
            it.remove()
            return entry.value
        }

        protected override fun isEmpty(): Boolean = pending.isEmpty()
    }
