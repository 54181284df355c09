package ai.belmetor.library.sessionreplay

import ai.belmetor.library.internal.filestore.FileOperation
import java.io.File

/**
 * [FileOperation] handler to convert a batch of sessionIds to a single [FileOperation] to run on.
 */
internal class SessionsFileOperationBatch<T>(
    private val sessionsIds: List<String>,
    private val operation: FileOperation<List<SessionFilesDirectory>, List<T>>,
) : FileOperation<File, List<T>> {

    /**
     * All wrappers share the same root and keep the order of sessionsIds. The wrapped operation
     * runs once for the whole batch.
     */
    override fun invoke(input: File): List<T> {
        return operation.invoke(
            sessionsIds.map {
                SessionFilesDirectory(it, input)
            },
        )
    }
}
