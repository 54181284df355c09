/*
 * Reads the batch files in a directory back into a caller-supplied aggregator and returns its
 * aggregated result. Batches are fed oldest first, and each line is parsed as one JSON object,
 * which matches the one-log-per-line format that writeLog produces. Any failure is logged and
 * reported, and the aggregator's aggregate() result is returned instead.
 */
package ai.belmetor.library.datahub

import ai.belmetor.library.internal.filestore.DataAggregator
import ai.belmetor.library.internal.filestore.Directory
import ai.belmetor.library.internal.filestore.FileOperation
import ai.belmetor.library.util.extenstions.getOrLogAndReport
import ai.belmetor.library.util.extenstions.logDebug
import ai.belmetor.library.util.extenstions.logVerbose
import ai.belmetor.library.util.extenstions.takeIfExists
import org.json.JSONObject
import java.io.File

class BatchLogsReader<T>(private val aggregator: DataAggregator<T>) :
    FileOperation<Directory, T> {
    override fun invoke(input: Directory): T = runCatching {
        "[File Op] Reading batched logs from directory $input".logVerbose()

        val inputDirectory = input.takeIfExists()
        val batchFiles: Array<File>? = inputDirectory?.listFiles()

        "[File Op] Found ${(batchFiles as Array<File>?)?.size ?: 0} batch files".logDebug()

        // A missing directory adds nothing, so the aggregator's result for no input is returned.
        if (batchFiles == null) {
            "[File Op] Input director does not exist".logVerbose()
        } else {
            if (batchFiles.size > 1) {
                // Oldest batch first
                batchFiles.sortWith(OldestFirstComparator())
            }

            batchFiles
                .asSequence()
                .map(BatchFileReaderOpener.instance::openReader)
                .forEach { reader ->
                    reader.use {
                        while (true) {
                            // use closes each reader even when a line fails to parse as JSON and
                            // the exception escapes.
                            val line = it.readLine() ?: break
                            aggregator.add(JSONObject(line))
                        }
                    }
                }
        }

        aggregator.aggregate()
    }.getOrLogAndReport(aggregator.aggregate(), "[File Op] Failed to read batched logs (Hub Op).")
}
