/*
 * Compresses a session's raw logs file into its gzip file and then deletes the raw file, as a
 * FileOperation over a SessionFilesDirectory. The operation opens logsFile and passes the stream
 * to setGzipFile on logsCpFile. setGzipFile makes sure the parent directory and target file exist,
 * then kGzip writes through a GZIPOutputStream. Deletion runs only after the write returns, so a
 * failed compression leaves the raw logs in place.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.internal.filestore.FileOperation
import ai.belmetor.library.sessionreplay.monitoring.CompressedLogsMissingException
import ai.belmetor.library.sessionreplay.monitoring.SessionFileException
import ai.belmetor.library.util.extenstions.copyFrom
import ai.belmetor.library.util.extenstions.createNewFileDefensive
import ai.belmetor.library.util.extenstions.deleteDefensive
import ai.belmetor.library.util.extenstions.mkdirsDefensive
import ai.belmetor.library.util.extenstions.takeIfExists
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.GZIPOutputStream

/**
 * File wrapper that gzips a session's logs file into its compressed logs file and removes the
 * raw logs file. Any failure is rethrown as [SessionFileException].
 */
internal object LogsFileCompressor {
    val compressOperation: FileOperation<SessionFilesDirectory, Unit> =
        FileOperation { sessionFilesDirectory: SessionFilesDirectory ->
            runCatching {
                val logsFile = sessionFilesDirectory.logsFile
                // A missing raw file makes the whole operation a no-op.
                if (logsFile.exists()) {
                    logsFile.inputStream().use { logsInputStream ->
                        sessionFilesDirectory.logsCpFile.setGzipFile(logsInputStream)
                    }
                    logsFile.takeIfExists()?.deleteDefensive()
                }
            }.onFailure { exception ->
                throw SessionFileException(exception)
            }
        }

    private fun File.setGzipFile(inputStream: InputStream) {
        val parentFile = parentFile
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirsDefensive()
        }

        if (!exists()) {
            createNewFileDefensive()
        }

        // outputStream() overwrites any earlier content of the compressed file; if the file is
        // still absent after the creation attempt, CompressedLogsMissingException carries its path
        // text.
        takeIfExists()
            ?.outputStream()
            ?.kGzip(inputStream)
            ?: throw CompressedLogsMissingException(toString())
    }

    private fun FileOutputStream.kGzip(fromInputStream: InputStream) {
        // Closing the gzip stream through use writes the gzip trailer and also closes the wrapped
        // FileOutputStream.
        GZIPOutputStream(this).use {
            it.copyFrom(fromInputStream)
        }
    }
}
