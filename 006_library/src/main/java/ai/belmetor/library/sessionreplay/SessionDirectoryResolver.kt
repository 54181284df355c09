package ai.belmetor.library.sessionreplay

import ai.belmetor.library.internal.filestore.FileOperation
import java.io.File

/**
 * File wrapper that resolves the [SessionFilesDirectory] wrapper for a session, or `null` when
 * the session directory does not exist.
 */
internal class SessionDirectoryResolver(
    private val sessionId: String,
) : FileOperation<File, SessionFilesDirectory?> {

    override fun invoke(input: File): SessionFilesDirectory? {
        val sessionFilesDirectory = SessionFilesDirectory(sessionId, input)
        // The directory is only checked for existence, never created. A missing session directory
        // yields null.
        return if (sessionFilesDirectory.getFilesDirectory().exists()) {
            sessionFilesDirectory
        } else {
            null
        }
    }
}
