/*
 * Trims a directory down to a file count limit by deleting its oldest entries by last-modified
 * time, with any exception handed to runOrLogAndReport.
 */
package ai.belmetor.library.internal.filestore

import ai.belmetor.library.util.extenstions.deleteDefensive
import ai.belmetor.library.util.extenstions.logD
import ai.belmetor.library.util.extenstions.logE
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import java.io.File

internal class DeleteOldestFilesOnLimit<C : Directory>(private val limit: Int) :
    FileOperation<C, Unit> {

    override fun invoke(input: C) {
        runCatching {
            "[File Op] Deleting oldest files on limit $limit in parent directory $input".logD()
            val files = input.listFiles()?.sortedWith(LastModifiedComparator()) ?: emptyList()
            // Files are sorted oldest first, so the first extraFiles entries are the ones removed;
            // with 7 files and a limit of 5, indices 0 and 1 are deleted, and at exactly the limit
            // the loop runs zero times.
            val extraFiles = files.size - limit

            if (extraFiles < 0) return

            for (i in 0..<extraFiles) {
                files[i].deleteDefensive()
            }
        }.runOrLogAndReport(
            "[File Op] Error while deleting oldest files on limit.".logE()
        )
    }

    class LastModifiedComparator : Comparator<File> {

        override fun compare(a: File, b: File): Int =
            compareValues(a.lastModified(), b.lastModified())
    }
}
