/*
 * Deletes the file that a selector picks inside a directory, but only if it exists; a null
 * selection or a missing file does nothing, and any exception is caught and passed to
 * runOrLogAndReport.
 */
package ai.belmetor.library.internal.filestore

import ai.belmetor.library.util.extenstions.deleteDefensive
import ai.belmetor.library.util.extenstions.logD
import ai.belmetor.library.util.extenstions.logE
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import ai.belmetor.library.util.extenstions.takeIfExists

internal class DeleteFile<C : Directory>(private val fileSelector: FileSelector<C>) :
    FileOperation<C, Unit> {

    override fun invoke(input: C) {
        runCatching {
            "[File Op] Deleting file in parent directory $input".logD()
            fileSelector(input)
                ?.takeIfExists()
                ?.deleteDefensive()
        }.runOrLogAndReport(
            "[File Op] Error while deleting file.".logE()
        )
    }
}
