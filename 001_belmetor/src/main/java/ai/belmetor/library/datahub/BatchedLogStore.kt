/*
 * Stores one hub log into a batch directory. It first runs the batcher's pending batching ops on
 * the directory and tells the batcher they ran. It then appends the log to the current batch file
 * through HubLogWriter. onLogWritten is called only when that write reports success. Exceptions
 * are logged and reported, not thrown.
 */
package ai.belmetor.library.datahub

import ai.belmetor.library.internal.filestore.Directory
import ai.belmetor.library.internal.filestore.FileOperation
import ai.belmetor.library.util.extenstions.logDWithThreadName
import ai.belmetor.library.util.extenstions.logVWithThreadName
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import ai.belmetor.library.util.extenstions.takeIfExists

internal class BatchedLogStore(
    private val log: HubLog,
    private val batcher: Batcher,
) : FileOperation<Directory, Unit> {

    override fun invoke(input: Directory): Unit = runCatching {
        "[File Op] Storing on batched directory $input".logDWithThreadName()

        val batchOps = batcher.batchingOps()
        val destinationDirectory = input.takeIfExists()

        var isStored = false
        if (destinationDirectory != null) {
            "[File Op] Executing ${batchOps.size} batching ops".logVWithThreadName()

            batchOps.forEach { it(destinationDirectory) }

            // The batch name is read after this call, so the file name reflects the batcher's
            // state once the ops have run.
            batcher.onBatchingOpsExecuted()

            val fileOp = HubLogWriter(log, "${batcher.currentBatchName()}.txt")
            val retVal: Unit? = fileOp(destinationDirectory)
            // HubLogWriter returns null when the file is missing or the write failed, and Unit on
            // success.
            if (retVal != null) {
                isStored = true
                batcher.onLogWritten()
            }
        }

        if (!isStored) "[File Op] Input directory does not exists or writing op yielded null".logDWithThreadName()
    }.runOrLogAndReport(
        logMessage = "[File Op] Failed to store on batched directory (Hub Op).",
    )
}
