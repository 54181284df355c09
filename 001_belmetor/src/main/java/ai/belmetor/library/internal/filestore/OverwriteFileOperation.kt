/*
 * Replaces the contents of one selected file in a parent directory with the JSON text of a
 * cacheable object. Nothing is written when no file is selected, the file is missing or there is
 * no JSON.
 */
package ai.belmetor.library.internal.filestore

import ai.belmetor.library.util.extenstions.logDWithThreadName
import ai.belmetor.library.util.extenstions.logVWithThreadName
import ai.belmetor.library.util.extenstions.prefixedWithT
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import ai.belmetor.library.util.extenstions.takeIfExists

internal class OverwriteFileOperation(
    private val fileSelector: FileSelector,
    private val cacheable: Cacheable
) : FileOperation<Directory, Unit> {

    override fun invoke(input: Directory) = runCatching {
        logDWithThreadName("[File Op] Overwriting file in parent directory $input")

        fileSelector(input)?.let {
            logVWithThreadName("[File Op] Selected $it for operations")

            // Only a file passed on by takeIfExists is opened, and use closes the stream even if
            // the write throws. That exception then reaches runOrLogAndReport.
            it.takeIfExists()?.outputStream()?.use { outStream ->
                cacheable.toJson()?.toString()?.toByteArray()?.let(outStream::write)
            }
        } ?: logDWithThreadName("[File Op] Selected file doesn't exist")
    }.runOrLogAndReport("[File Op] Error while overwriting file.".prefixedWithT())
}
