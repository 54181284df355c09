/*
 * Factory functions returning lazy holders built from an initializer and an optional lock. The
 * parameterized variant's initializer takes an argument of type R.
 */
package ai.belmetor.library.util

internal fun <T: Any> nullRetryLazy(lock: Any? = null, initializer: () -> T?): Lazy<T?> {
    return NullRetryLazy(initializer, lock)
}

internal fun <T> weakRetryLazy(lock: Any? = null, initializer: () -> T?): Lazy<T?> {
    return WeakRetryLazy(initializer, lock)
}
internal fun <R, T: Any> parameterizedNullRetryLazy(lock: Any? = null, initializer: (R) -> T?): ParameterizedLazy<R, T?> {
    return ParameterizedNullRetryLazy(initializer, lock)
}
