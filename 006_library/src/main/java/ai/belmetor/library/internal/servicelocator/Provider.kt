package ai.belmetor.library.internal.servicelocator

/** Supplies a value each time it is invoked. */
fun interface Provider<T> {
    operator fun invoke(): T
}
