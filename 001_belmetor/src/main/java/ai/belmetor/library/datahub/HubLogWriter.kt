/*
 * Appends a hub log to an existing file in the given directory. It returns Unit on success, and
 * null when the file does not exist or writing throws; the exception is logged and reported. It
 * never creates the file.
 */
package ai.belmetor.library.datahub

import ai.belmetor.library.internal.filestore.Directory
import ai.belmetor.library.internal.filestore.FileOperation
import ai.belmetor.library.util.extenstions.getOrLogAndReport
import ai.belmetor.library.util.extenstions.logDWithThreadName
import ai.belmetor.library.util.extenstions.takeIfExists

import java.io.File
import java.io.FileOutputStream

internal class HubLogWriter(
    private val log: HubLog,
    private val fileName: String,
) : FileOperation<Directory, Unit?> {

    override fun invoke(input: Directory): Unit? = runCatching<Unit?> {
        val fileToWrite = File(input, fileName)

        "[File Op] Writing hub log on file $fileToWrite".logDWithThreadName()

        val existingFile = fileToWrite.takeIfExists()
        if (existingFile == null) {
            "[File Op] File to write on does not exist".logDWithThreadName()
            return@runCatching null
        }

        // Append mode keeps earlier logs in the file, and use closes the stream even if writeLog
        // throws.
        FileOutputStream(existingFile, true).use {
            LogStreamWriter.writeLog(it, log)
        }
    }.getOrLogAndReport(
        returnValue = null,
        logMessage = "[File Op] Failed to write log on file (Hub Op).",
    )
}
