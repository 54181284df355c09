package ai.belmetor.library.util

import java.lang.ref.WeakReference

/** A lazy whose value comes from a parameter given at each read. */
internal interface ParameterizedLazy<R, T> {
    fun get(param: R): T
}

/** Runs [initializer] again at each read until it gives a non-null value, then keeps that value. */
internal class NullRetryLazy<T : Any>(private val initializer: () -> T?, lock: Any? = null) : Lazy<T?> {
    private val lock = lock ?: this

    @Volatile
    private var cached: T? = null

    override val value: T?
        get() = cached ?: synchronized(lock) { cached ?: initializer().also { cached = it } }

    override fun isInitialized(): Boolean = cached != null
}

/** Keeps its value through a weak reference; once it is cleared or null, the next read runs [initializer] again. */
internal class WeakRetryLazy<T>(private val initializer: () -> T?, lock: Any? = null) : Lazy<T?> {
    private val lock = lock ?: this

    @Volatile
    private var cached: WeakReference<T>? = null

    override val value: T?
        get() = cached?.get() ?: synchronized(lock) {
            cached?.get() ?: initializer().also { cached = it?.let(::WeakReference) }
        }

    override fun isInitialized(): Boolean = cached?.get() != null
}

/** [NullRetryLazy] whose initializer takes the parameter of the read. */
internal class ParameterizedNullRetryLazy<R, T : Any>(private val initializer: (R) -> T?, lock: Any? = null) :
    ParameterizedLazy<R, T?> {
    private val lock = lock ?: this

    @Volatile
    private var cached: T? = null

    override fun get(param: R): T? = cached ?: synchronized(lock) { cached ?: initializer(param).also { cached = it } }
}
