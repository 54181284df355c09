/*
 * Provides the file-level helpers for data hub batches: one writes a single log per line into a
 * batch file, and one deletes the oldest batch in a directory.
 */
package ai.belmetor.library.datahub

import ai.belmetor.library.internal.filestore.Directory
import ai.belmetor.library.internal.filestore.FileOperation
import ai.belmetor.library.util.extenstions.deleteDefensive
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import java.io.FileOutputStream

val DeleteOldestBatchOp = FileOperation { input: Directory ->
    deleteOldestBatch(input)
}

fun writeLog(fileOutputStream: FileOutputStream, log: DataHubLog) {
    fileOutputStream.writeDataHubLog(log)
}

private fun FileOutputStream.writeDataHubLog(log: DataHubLog) {
    // A log with no data hub representation writes nothing, not even the newline.
    log.dataHubRep?.let {
        val bytes = it.toString().toByteArray()
        write(bytes)
        // Each log is stored on its own line
        write('\n'.code)
    }
}

/**
 * Sorting newest first makes the last element the oldest file; an empty or unlistable directory
 * leaves nothing to delete.
 */
private fun deleteOldestBatch(directory: Directory) = runCatching {
    directory.listFiles()
        ?.sortedWith(NewestFirstComparator())
        ?.lastOrNull()
        ?.run { deleteDefensive() }
}.runOrLogAndReport("[File Op] Failed to deleted oldest batch file (Hub Op).")
