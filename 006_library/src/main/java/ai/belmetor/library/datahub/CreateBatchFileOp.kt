/*
 * Makes sure a directory holds a text file named after the batch, creating the directory and then
 * the file when missing; failures are logged and reported rather than thrown.
 */
package ai.belmetor.library.datahub

import ai.belmetor.library.internal.filestore.Directory
import ai.belmetor.library.internal.filestore.FileOperation
import ai.belmetor.library.util.extenstions.createNewFileDefensive
import ai.belmetor.library.util.extenstions.mkdirDefensive
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import ai.belmetor.library.util.extenstions.takeUnlessExists
import java.io.File

/**
 * Creates batch file if it does not exist.
 */
class CreateBatchFileOp(private val batchName: String) : FileOperation<Directory, Unit> {

    override operator fun invoke(input: Directory) {
        runCatching {
            input.takeUnlessExists()?.apply { mkdirDefensive() } // Ensure dir exists

            File(input, "${batchName}.txt")
                .apply {
                    // The exists check leaves an existing batch file and its contents as they are;
                    // for batchName "a" the file is a.txt inside the directory.
                    if (!exists()) {
                        createNewFileDefensive()
                    }
                }
        }.runOrLogAndReport("[File Op] Failed to create new batch file (Hub Op).")
    }
}
