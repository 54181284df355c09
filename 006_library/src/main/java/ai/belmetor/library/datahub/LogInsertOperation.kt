package ai.belmetor.library.datahub

import ai.belmetor.library.internal.filestore.Directory
import ai.belmetor.library.internal.filestore.FileOperation
import ai.belmetor.library.util.extenstions.getOrLogAndReport
import ai.belmetor.library.util.extenstions.logDWithThreadName
import ai.belmetor.library.util.extenstions.logVWithThreadName
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import ai.belmetor.library.util.extenstions.takeIfExists
import java.io.File
import java.io.FileOutputStream

/** Appends [log] to the current batch file of the store directory, after the batcher's batching ops. */
internal class LogInsertOperation(
    private val log: DataHubLog,
    private val batcher: Batcher,
) : FileOperation<Directory, Unit> {

    override fun invoke(input: Directory) {
        runCatching {
            "[File Op] Storing on batched directory $input".logDWithThreadName()

            val batchOps = batcher.batchingOps()
            val destinationDirectory = input.takeIfExists()

            var isStored = false
            if (destinationDirectory != null) {
                "[File Op] Executing ${batchOps.size} batching ops".logVWithThreadName()

                // Batching ops run before the batch name is read, so the log goes to the file the
                // batcher names after those ops.
                batchOps.forEach { it(destinationDirectory) }

                batcher.onBatchingOpsExecuted()

                val retVal: Unit? = writeOnBatch(destinationDirectory, "${batcher.currentBatchName()}.txt")
                // A null result means the batch file was missing or the write failed; only a non-null
                // result counts as stored.
                if (retVal != null) {
                    isStored = true
                    batcher.onLogWritten()
                }
            }

            if (!isStored) "[File Op] Input directory does not exists or writing op yielded null".logDWithThreadName()
        }.runOrLogAndReport("[File Op] Failed to store on batched directory (Hub Op).")
    }

    private fun writeOnBatch(directory: Directory, fileName: String): Unit? = runCatching<Unit?> {
        val fileToWrite = File(directory, fileName)

        "[File Op] Writing hub log on file $fileToWrite".logDWithThreadName()

        val existingFile = fileToWrite.takeIfExists()
        // The writer never creates the file, and a missing file yields null.
        if (existingFile == null) {
            "[File Op] File to write on does not exist".logDWithThreadName()
            return@runCatching null
        }

        // Append mode keeps the earlier logs already in the batch file.
        FileOutputStream(existingFile, true).use {
            writeLog(it, log)
        }
    }.getOrLogAndReport(null, "[File Op] Failed to write log on file (Hub Op).")
}
