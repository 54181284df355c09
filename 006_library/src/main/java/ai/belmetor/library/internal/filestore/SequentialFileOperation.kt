package ai.belmetor.library.internal.filestore

internal class SequentialFileOperation(
    private val oldOperation: FileOperation<Directory, Any?>,
    private val newOperation: FileOperation<Directory, Any?>
) : FileOperation<Directory, Any?> {

    /**
     * The first result is discarded, and an exception from it stops the second.
     */
    override fun invoke(input: Directory): Any? {
        oldOperation.invoke(input)
        return newOperation.invoke(input)
    }
}
