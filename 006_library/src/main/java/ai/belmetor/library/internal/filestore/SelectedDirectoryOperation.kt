/*
 * Picks one directory from a parent with a DirectorySelector and runs the operation on it. It
 * returns null when nothing is selected, when the operation gives null, or when an exception is
 * caught.
 */
package ai.belmetor.library.internal.filestore

import ai.belmetor.library.util.extenstions.ExtLogger
import ai.belmetor.library.util.extenstions.getOrLogAndReport

internal class SelectedDirectoryOperation<SelectedDir : Directory, Out>(
    private val directorySelector: DirectorySelector,
    private val operation: FileOperation<SelectedDir, Out>
) : FileOperation<Directory, Out?> {

    override fun invoke(input: Directory): Out? {
        return runCatching {
            ExtLogger.logDebug("[File Op] Operating on directory from parent $input")
            val directorySelected = directorySelector.invoke(input)

            if (directorySelected != null) {
                ExtLogger.logInfo("[File Op] Selected directory $directorySelected for operations")

                // The cast to SelectedDir is unchecked and erased, so no runtime type check
                // happens at this point.
                @Suppress("UNCHECKED_CAST")
                val result = operation.invoke(directorySelected as SelectedDir)
                // A null result falls through to the same log line and null return as an empty
                // selection, so callers cannot tell the two apart.
                if (result != null) {
                    return@runCatching result
                }
            }
            ExtLogger.logDebug("[File Op] Directory selector produced null or operation result is null")

            null
        }.getOrLogAndReport(
            defaultValue = null,
            message = ExtLogger.reportError("[File Op] Error while operating on directory")
        )
    }
}
