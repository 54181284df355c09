/*
 * Creates a directory with any missing ancestors, or just logs when it already exists. Exceptions
 * are caught, logged and reported rather than thrown.
 */
package ai.belmetor.library.internal.filestore

import ai.belmetor.library.util.extenstions.logDWithThreadName
import ai.belmetor.library.util.extenstions.mkdirsDefensive
import ai.belmetor.library.util.extenstions.prefixedWithT
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import ai.belmetor.library.util.extenstions.takeUnlessExists

internal class MakeDirectoriesOperation : FileOperation<Directory, Unit> {
    override fun invoke(input: Directory) = runCatching {
        logDWithThreadName("[File Op] Making directory $input with ancestors.")

        // Only a directory passed on by takeUnlessExists reaches mkdirsDefensive. A null anywhere
        // in this chain ends in the log line instead.
        input.takeUnlessExists()?.mkdirsDefensive()
                ?: logDWithThreadName("[File Op] Directory already exists.")
    }.runOrLogAndReport("[File Op] Error while making directory with ancestors.".prefixedWithT())
}
