/*
 * Creates a directory through mkdirsDefensive when takeUnlessExists yields it, and only logs when
 * takeUnlessExists gives null.
 */
package ai.belmetor.library.internal.filestore

import ai.belmetor.library.util.extenstions.ExtLogger
import ai.belmetor.library.util.extenstions.mkdirsDefensive
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import ai.belmetor.library.util.extenstions.takeUnlessExists

internal class MakeDirectoriesWithAncestorsOperation : FileOperation<Directory, Unit> {

    override fun invoke(input: Directory) {
        // Exceptions from the check or the creation are caught by runCatching and passed to
        // runOrLogAndReport instead of escaping the block.
        runCatching {
            ExtLogger.logDebug("[File Op] Making directory $input with ancestors.")
            val directoryToCreate = input.takeUnlessExists()

            if (directoryToCreate != null) {
                // Differs from MakeDirectoryOperation only here, calling mkdirsDefensive instead
                // of mkdirDefensive.
                directoryToCreate.mkdirsDefensive()
                return@runCatching
            }

            ExtLogger.logDebug("[File Op] Directory already exists.")
        }.runOrLogAndReport(
            message = ExtLogger.reportError("[File Op] Error while making directory with ancestors.")
        )
    }
}
