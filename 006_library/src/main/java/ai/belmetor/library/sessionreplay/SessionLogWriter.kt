/*
 * Appends one session log to the logs file of a session directory, as its JSON text followed by a
 * newline, and returns the number of bytes written. The parent directory and the file are created
 * first if they are missing. A log with no JSON form writes nothing and returns 0.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.internal.filestore.FileOperation
import ai.belmetor.library.sessionreplay.model.SessionLog
import ai.belmetor.library.sessionreplay.monitoring.FileOperationException
import ai.belmetor.library.sessionreplay.monitoring.MissingFileException
import ai.belmetor.library.util.extenstions.createNewFileDefensive
import ai.belmetor.library.util.extenstions.mkdirsDefensive
import ai.belmetor.library.util.extenstions.takeIfExists
import java.io.FileOutputStream

internal class SessionLogWriter(
    private val log: SessionLog
) : FileOperation<SessionFilesDirectory, Int> {

    override fun invoke(input: SessionFilesDirectory): Int {
        val convertedData = log.srJsonRep?.toString() ?: return 0
        val data = convertedData.toByteArray()
        return try {
            val logsFile = input.logsFile
            logsFile.parentFile?.takeIf { !it.exists() }?.mkdirsDefensive()
            if (!logsFile.exists()) {
                logsFile.createNewFileDefensive()
            }

            logsFile.takeIfExists()
                ?.let {
                    // The true argument opens the file in append mode, so earlier log lines are
                    // kept.
                    FileOutputStream(it, true).use { outputStream ->
                        outputStream.write(data)
                        outputStream.write('\n'.code)
                    }
                    // The count is in encoded bytes, not characters: a JSON text that encodes to
                    // 10 bytes returns 11.
                    data.size + 1 // account for the newline character
                }
                ?: throw MissingFileException(input.logsFile.toString())
        } catch (t: Throwable) {
            // This also wraps the MissingFileException thrown above, so callers only ever see
            // FileOperationException.
            throw FileOperationException(t)
        }
    }
}
