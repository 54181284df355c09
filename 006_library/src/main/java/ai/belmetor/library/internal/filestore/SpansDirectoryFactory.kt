package ai.belmetor.library.internal.filestore

/** Builds the spans directory for the current span id. */
interface SpansDirectoryFactory<out T> {
    fun setCurrentSpanId(spanId: String?)

    operator fun invoke(): T
}
