/*
 * Deletes each entry listed in a batch directory and then resets the batcher; any thrown error is
 * logged and reported instead of propagating.
 */
package ai.belmetor.library.datahub

import ai.belmetor.library.internal.filestore.Directory
import ai.belmetor.library.internal.filestore.FileOperation
import ai.belmetor.library.util.extenstions.deleteDefensive
import ai.belmetor.library.util.extenstions.logDebug
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import ai.belmetor.library.util.extenstions.takeIfExists
import java.io.File

class ClearBatchedDirectoryOp(private val batcher: Batcher?) : FileOperation<Directory, Unit> {

    override operator fun invoke(input: Directory) {
        runCatching {
            "[File Op] Clearing batched directory $input".logDebug()
            input.takeIfExists()
                ?.listFiles()
                ?.forEach { file: File -> file.deleteDefensive() }
                ?.let {
                    // Reset runs only when the directory exists and listFiles is non-null, so a
                    // missing directory leaves the batcher untouched.
                    batcher?.reset()
                }
                ?: "[File Op] Input directory does not exist".logDebug()
        }.runOrLogAndReport("[File Op] Failed to clear batched directory (Hub Op).")
    }
}
