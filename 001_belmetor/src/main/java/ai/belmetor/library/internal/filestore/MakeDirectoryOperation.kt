/*
 * Follows the same flow as the ancestor-making operation but calls mkdirDefensive on the directory
 * alone. An existing directory is only logged, and exceptions are caught, logged and reported.
 */
package ai.belmetor.library.internal.filestore

import ai.belmetor.library.util.extenstions.logDWithThreadName
import ai.belmetor.library.util.extenstions.mkdirDefensive
import ai.belmetor.library.util.extenstions.prefixedWithT
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import ai.belmetor.library.util.extenstions.takeUnlessExists

internal class MakeDirectoryOperation : FileOperation<Directory, Unit> {
    override fun invoke(input: Directory) = runCatching {
        logDWithThreadName("[File Op] Making directory $input.")

        // Existence is checked first, so a repeat call on the same directory goes to the log line.
        input.takeUnlessExists()?.mkdirDefensive()
                ?: logDWithThreadName("[File Op] Directory already exists.")
    }.runOrLogAndReport("[File Op] Error while making directory.".prefixedWithT())
}
