package ai.belmetor.core.threading

/** A [Runnable] whose [key] coalesces it with a pending task of the same key. */
interface KeyedRunnable : Runnable {
    val key: Any
}
