/*
 * Replaces the contents of a file picked by a selector inside a directory with the JSON text of a
 * cacheable object. Selection, the takeIfExists check and the write run in that order inside
 * runCatching, so any failure is logged and reported rather than thrown.
 */
package ai.belmetor.library.internal.filestore

import ai.belmetor.library.util.extenstions.ExtLogger
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import ai.belmetor.library.util.extenstions.takeIfExists
import java.io.FileOutputStream

/**
 * A file operation that overwrites the selected file with the JSON of [cacheable].
 * @param fileSelector the file to perform the operation on
 */
internal class CacheFileOverwriter(
    private val fileSelector: FileSelector<Directory>,
    private val cacheable: Cacheable,
) : FileOperation<Directory, Unit> {
    override operator fun invoke(input: Directory) {
        runCatching {
            ExtLogger.logDebug("[File Op] Overwriting file in parent directory $input")
            val selectedFile = fileSelector(input)?.let {
                ExtLogger.logVerbose("[File Op] Selected $it for operations")
                it.takeIfExists()
            }
            selectedFile?.let {
                // Opening the stream truncates the file first, so a null toJson result leaves the
                // file empty rather than unchanged.
                FileOutputStream(it).use { fos ->
                    cacheable.toJson()?.let { json -> fos.write(json.toString().toByteArray()) }
                }
            } ?: ExtLogger.logDebug("[File Op] Selected file doesn't exist")
        }.runOrLogAndReport(ExtLogger.formatLogMessage("[File Op] Error while overwriting file."))
    }
}
