/*
 * Reads every batch file in a directory and feeds each line, parsed as a JSON object, into the
 * aggregator, then returns the aggregator's result. Files are read one after another in the order
 * set by BatchFileComparator, and each reader is closed before the next is opened. A missing or
 * unlistable directory skips reading and returns the aggregate at once. Any exception is logged
 * and reported, and the aggregate is returned instead.
 */
package ai.belmetor.library.datahub

import ai.belmetor.library.internal.filestore.DataAggregator
import ai.belmetor.library.internal.filestore.Directory
import ai.belmetor.library.internal.filestore.FileOperation
import ai.belmetor.library.util.extenstions.getOrLogAndReport
import ai.belmetor.library.util.extenstions.logDWithThreadName
import ai.belmetor.library.util.extenstions.logVWithThreadName
import ai.belmetor.library.util.extenstions.takeIfExists

import org.json.JSONObject

internal class BatchedLogReader<T>(
    private val aggregator: DataAggregator<T>,
) : FileOperation<Directory, T> {

    override fun invoke(input: Directory): T {
        return runCatching {
            "[File Op] Reading batched logs from directory $input".logDWithThreadName()

            // Null either when takeIfExists finds no directory or when listFiles cannot list it.
            val filesList = input.takeIfExists()?.listFiles()
            "[File Op] Found ${filesList?.size ?: 0} batch files".logVWithThreadName()

            if (filesList == null) {
                "[File Op] Input director does not exist".logDWithThreadName()
                return@runCatching aggregator.aggregate()
            }

            // This order is the order in which lines reach the aggregator.
            if (filesList.size > 1) filesList.sortWith(BatchFileComparator())

            filesList.asSequence()
                .map { it.bufferedReader() }
                .forEach { reader ->
                    reader.use {
                        // Each line must hold one full JSON object, and a malformed line throws.
                        // Reading then stops and the fallback aggregate is returned.
                        var line = it.readLine()
                        while (line != null) {
                            aggregator.add(JSONObject(line))
                            line = it.readLine()
                        }
                    }
                }
            return@runCatching aggregator.aggregate()
        }.getOrLogAndReport(
            returnValue = aggregator.aggregate(),
            logMessage = "[File Op] Failed to read batched logs (Hub Op).",
        )
    }
}
