package ai.belmetor.library.internal.filestore

/** An operation on a file or directory. */
fun interface FileOperation<in In, out Out> {
    operator fun invoke(input: In): Out
}
