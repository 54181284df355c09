/*
 * Deletes a store's batched directory if it exists, then resets the given batcher. Any failure is
 * logged and reported instead of thrown.
 */
package ai.belmetor.library.datahub

import ai.belmetor.library.internal.filestore.Directory
import ai.belmetor.library.internal.filestore.FileOperation
import ai.belmetor.library.util.extenstions.deleteRecursivelyDefensive
import ai.belmetor.library.util.extenstions.log
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import ai.belmetor.library.util.extenstions.takeIfExists
import ai.belmetor.library.util.extenstions.v

internal class BatchedDirectoryDeleter(
    private val batcher: Batcher?,
) : FileOperation<Directory, Unit> {
    override fun invoke(input: Directory) {
        "[File Op] Deleting batched directory in $input".log()
        runCatching {
            input.takeIfExists()
                ?.let {
                    it.deleteRecursivelyDefensive()
                    // The reset runs only after the recursive delete returns. A null batcher skips
                    // the reset, and a missing directory skips both steps.
                    batcher?.reset()
                } ?: "[File Op] Directory doesn't exists".v()
        }.runOrLogAndReport("[File Op] Failed to delete batched directory (Hub Op).")
    }
}
