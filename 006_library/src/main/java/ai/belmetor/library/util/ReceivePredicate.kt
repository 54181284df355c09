package ai.belmetor.library.util

/** Tells whether an input should be taken. */
fun interface ReceivePredicate<T> {
    operator fun invoke(input: T): Boolean
}
