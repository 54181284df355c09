/*
 * Picks the directory's file with the latest last-modified time, and returns null when listFiles
 * returns null or the directory is empty.
 */
package ai.belmetor.library.internal.filestore

import java.io.File

internal class MostRecentFileSelector<T : Directory> : FileSelector<T> {

    override fun invoke(input: T): File? = input.listFiles()?.let { files ->
        when {
            files.isEmpty() -> null

            files.size == 1 -> files[0]

            else -> files.maxByOrNull { it.lastModified() }
        }
    }
}
