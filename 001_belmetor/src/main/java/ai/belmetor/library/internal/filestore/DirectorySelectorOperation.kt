/*
 * Applies a wrapped directory operation to whatever directory the selector picks from a parent. A
 * missing selection, a null operation result or any thrown exception all end as a null result.
 */
package ai.belmetor.library.internal.filestore

import ai.belmetor.library.util.extenstions.getOrLogAndReport
import ai.belmetor.library.util.extenstions.logDWithThreadName
import ai.belmetor.library.util.extenstions.logVWithThreadName
import ai.belmetor.library.util.extenstions.prefixedWithT

internal class DirectorySelectorOperation<Out>(
    private val directorySelector: DirectorySelector,
    private val operation: FileOperation<Directory, Out>
) : FileOperation<Directory, Out?> {

    override fun invoke(input: Directory) = runCatching {
        logDWithThreadName("[File Op] Operating on directory from parent $input")
        val selectedDirectory = directorySelector(input)

        // The elvis follows let, so it runs both when the selector gives null and when operation
        // itself returns null. Both cases log the same message.
        selectedDirectory?.let {
            logVWithThreadName("[File Op] Selected directory $it for operations")
            operation(it)
        } ?: run {
            logDWithThreadName("[File Op] Directory selector produced null or operation result is null")
            null
        }
    }.getOrLogAndReport(null, "[File Op] Error while operating on directory".prefixedWithT())
}
