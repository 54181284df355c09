/*
 * Reads a selected file line by line and parses each line as a JSONObject. Each object is fed to
 * an aggregator held in a field, and aggregate() gives the result.
 */
package ai.belmetor.library.internal.filestore

import ai.belmetor.library.util.extenstions.ExtLogger
import ai.belmetor.library.util.extenstions.getOrLogAndReport
import ai.belmetor.library.util.extenstions.takeIfExists
import org.json.JSONObject

internal class ReadJSONFromFile<In : Directory, Out>(
    private val fileSelector: FileSelector<In>,
    private val aggregator: DataAggregator<Out>
) : FileOperation<In, Out> {

    override fun invoke(input: In): Out {
        // The fallback is taken before anything is read from the file.
        val defaultValue = aggregator.aggregate()
        return runCatching {
            ExtLogger.logDebug("[File Op] Reading JSON from file in parent directory $input")
            val fileSelected = fileSelector.invoke(input)

            if (fileSelected != null) {
                ExtLogger.logInfo("[File Op] Selected $fileSelected for operations")
                val file = fileSelected.takeIfExists()

                if (file != null) {
                    // Every line, blank ones included, must be a full JSON object, because
                    // JSONObject throws on any other text. That throw ends reading and makes
                    // getOrLogAndReport get the pre-read default, while lines already added stay
                    // in the aggregator.
                    file.inputStream().bufferedReader().use { reader ->
                        var line: String? = reader.readLine()

                        while (line != null) {

                            aggregator.add(JSONObject(line))
                            line = reader.readLine()
                        }
                    }
                    return@runCatching aggregator.aggregate()
                }
            }
            ExtLogger.logDebug("[File Op] Selected file for operations doesn't exist")

            // A null selection and a null from takeIfExists both end here, returning aggregate()
            // with no lines added in this call.
            aggregator.aggregate()
        }.getOrLogAndReport(
            defaultValue = defaultValue,
            message = ExtLogger.reportError("[File Op] Error while Reading JSON from file")
        )
    }
}
