package ai.belmetor.library

/** Transforms a log; null when it could not. */
fun interface LogProcessor<T> {
    fun process(input: T): T?

    operator fun invoke(input: T): T? = process(input)
}
