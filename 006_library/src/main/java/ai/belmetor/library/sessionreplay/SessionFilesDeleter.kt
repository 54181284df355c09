package ai.belmetor.library.sessionreplay

import ai.belmetor.library.internal.filestore.FileOperation
import java.io.File

/**
 * File wrapper that deletes a session's entire file directory.
 */
internal class SessionFilesDeleter(
    private val sessionId: String,
) : FileOperation<File, Unit> {

    /**
     * The session directory is resolved under the given root input.
     */
    override fun invoke(input: File) {
        SessionFilesDirectory(sessionId, input).deleteFilesDirectory()
    }
}
