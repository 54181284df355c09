/*
 * Removes a batched directory with everything in it and then resets the batcher; a missing
 * directory is only logged, and errors are caught, logged and reported rather than thrown.
 */
package ai.belmetor.library.datahub

import ai.belmetor.library.internal.filestore.Directory
import ai.belmetor.library.internal.filestore.FileOperation
import ai.belmetor.library.util.extenstions.deleteRecursivelyDefensive
import ai.belmetor.library.util.extenstions.logDWithThreadName
import ai.belmetor.library.util.extenstions.logVWithThreadName
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import ai.belmetor.library.util.extenstions.takeIfExists

internal class DeleteBatchedDirectoryOp(private val batcher: Batcher?) : FileOperation<Directory> {

    override fun invoke(input: Directory) {
        "[File Op] Deleting batched directory in $input".logDWithThreadName()

        runCatching {
            input.takeIfExists()?.let {
                it.deleteRecursivelyDefensive()
                // Reset happens only after the recursive delete returns, and is skipped when the
                // directory does not exist.
                batcher?.reset()
            } ?: "[File Op] Directory doesn't exists".logVWithThreadName()
        }.runOrLogAndReport("[File Op] Failed to delete batched directory (Hub Op).")
    }
}
