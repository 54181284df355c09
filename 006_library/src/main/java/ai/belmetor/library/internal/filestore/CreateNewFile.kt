/*
 * Creates the file that a selector picks inside a directory, and skips it when that file already
 * exists; any exception is caught and handed to runOrLogAndReport together with the error message.
 */
package ai.belmetor.library.internal.filestore

import ai.belmetor.library.util.extenstions.createNewFileDefensive
import ai.belmetor.library.util.extenstions.logD
import ai.belmetor.library.util.extenstions.logE
import ai.belmetor.library.util.extenstions.logV
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import ai.belmetor.library.util.extenstions.takeUnlessExists

internal class CreateNewFile<C : Directory>(private val fileSelector: FileSelector<C>) :
    FileOperation<C, Unit> {

    override fun invoke(input: C) {
        runCatching {
            "[File Op] Creating new file in parent directory $input".logD()
            // The elvis log also runs when the selector returns null, because the let block then
            // yields null.
            fileSelector(input)?.let {
                "[File Op] Selected file $it for operations".logV()
                it.takeUnlessExists()?.createNewFileDefensive()
            }
                ?: "[File Op] Selected file already exists".logD()

        }.runOrLogAndReport("[File Op] Error while creating new file.".logE())
    }
}
