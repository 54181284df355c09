/*
 * Overwrites the selected file with the text of the given JSON object, but only when the selector
 * and takeIfExists both give non-null. Otherwise nothing is written and no file is opened.
 */
package ai.belmetor.library.internal.filestore

import ai.belmetor.library.util.extenstions.ExtLogger
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import ai.belmetor.library.util.extenstions.takeIfExists
import org.json.JSONObject
import java.io.FileOutputStream

internal class WriteJSONToFile<In : Directory>(
    private val fileSelector: FileSelector<In>,
    private val json: JSONObject
) : FileOperation<In, Unit> {

    override fun invoke(input: In) {
        runCatching {
            ExtLogger.logDebug("[File Op] Writing JSON to file in parent directory $input")
            val fileSelected = fileSelector.invoke(input)

            if (fileSelected != null) {
                ExtLogger.logInfo("[File Op] Selected $fileSelected for operations")
                val file = fileSelected.takeIfExists()

                if (file != null) {
                    // FileOutputStream opened without append truncates the file first, and
                    // JSONObject.toString() without indent yields a single line. The file
                    // therefore ends up holding one object on one line, which fits the
                    // line-per-object reading in ReadJSONFromFile.
                    FileOutputStream(file).use { out ->
                        out.write(json.toString().toByteArray())
                        out.flush()
                    }
                    return@runCatching
                }
            }
            ExtLogger.logDebug("[File Op] Selected file doesn't exist")
        }.runOrLogAndReport(
            message = ExtLogger.reportError("[File Op] Error while overwriting file.")
        )
    }
}
