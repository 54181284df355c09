/*
 * Creates a single directory with mkdirDefensive when takeUnlessExists yields it; otherwise
 * nothing is created and only a log line is written.
 */
package ai.belmetor.library.internal.filestore

import ai.belmetor.library.util.extenstions.ExtLogger
import ai.belmetor.library.util.extenstions.mkdirDefensive
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import ai.belmetor.library.util.extenstions.takeUnlessExists

internal class MakeDirectoryOperation : FileOperation<Directory, Unit> {

    override fun invoke(input: Directory) {
        // Exceptions from takeUnlessExists or mkdirDefensive are caught and handed to
        // runOrLogAndReport.
        runCatching {
            ExtLogger.logDebug("[File Op] Making directory $input.")
            // A null from takeUnlessExists skips creation and falls through to the already-exists
            // log.
            val directoryToCreate = input.takeUnlessExists()

            if (directoryToCreate != null) {
                directoryToCreate.mkdirDefensive()
                return@runCatching
            }

            ExtLogger.logDebug("[File Op] Directory already exists.")
        }.runOrLogAndReport(
            message = ExtLogger.reportError("[File Op] Error while making directory.")
        )
    }
}
