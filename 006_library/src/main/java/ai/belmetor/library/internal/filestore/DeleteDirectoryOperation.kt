/*
 * Deletes a directory and its contents recursively when takeIfExists yields it. When takeIfExists
 * yields null, it only logs that the directory is already gone.
 */
package ai.belmetor.library.internal.filestore

import ai.belmetor.library.util.extenstions.ExtLogger
import ai.belmetor.library.util.extenstions.deleteRecursivelyDefensive
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import ai.belmetor.library.util.extenstions.takeIfExists

internal class DeleteDirectoryOperation : FileOperation<Directory, Unit> {

    override fun invoke(input: Directory) {
        // Exceptions from the existence check or the recursive delete are caught by runCatching
        // and passed to runOrLogAndReport with the error message, rather than thrown from this
        // block.
        runCatching {
            ExtLogger.logDebug("[File Op] Deleting directory $input")
            val directoryToDelete = input.takeIfExists()

            if (directoryToDelete != null) {
                directoryToDelete.deleteRecursivelyDefensive()
                return@runCatching
            }

            ExtLogger.logDebug("[File Op] Directory doesn't exist (already deleted)")
        }.runOrLogAndReport(
            message = ExtLogger.reportError("[File Op] Error while deleting directory.")
        )
    }
}
