/*
 * Empties a batched directory by deleting each file listed directly in it, then resets the
 * batcher; any thrown error is caught, logged and reported instead of escaping invoke.
 */
package ai.belmetor.library.datahub

import ai.belmetor.library.internal.filestore.Directory
import ai.belmetor.library.internal.filestore.FileOperation
import ai.belmetor.library.util.extenstions.deleteDefensive
import ai.belmetor.library.util.extenstions.logDWithThreadName
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import ai.belmetor.library.util.extenstions.takeIfExists

internal class ClearBatchedDirectoryOp(private val batcher: Batcher?) :
    FileOperation<Directory> {

    override fun invoke(input: Directory) {
        runCatching {
            "[File Op] Clearing batched directory $input".logDWithThreadName()

            // If the directory is missing or listFiles yields null, the chain stops here: nothing
            // is deleted and the batcher is not reset.
            input.takeIfExists()
                ?.listFiles()
                ?.forEach { it.deleteDefensive() }
                ?.let { batcher?.reset() }
                ?: "[File Op] Input directory does not exist".logDWithThreadName()
        }.runOrLogAndReport("[File Op] Failed to clear batched directory (Hub Op).")
    }
}
