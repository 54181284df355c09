/*
 * Packs every regular file in a session's screenshots directory into that session's zip file, then
 * deletes the directory. The zip file and its parent folders are created as needed before a stream
 * is opened. Entries use bare file names.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.internal.filestore.FileOperation
import ai.belmetor.library.sessionreplay.monitoring.CompressedLogsMissingException
import ai.belmetor.library.sessionreplay.monitoring.ScreenshotsZipException
import ai.belmetor.library.util.extenstions.copyFrom
import ai.belmetor.library.util.extenstions.createNewFileDefensive
import ai.belmetor.library.util.extenstions.mkdirsDefensive
import ai.belmetor.library.util.extenstions.takeIfExists
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

internal class ScreenshotZipper : FileOperation<SessionFilesDirectory, Unit> {

    private fun openZipStream(file: File): ZipOutputStream {
        file.parentFile?.apply {
            if (!exists()) {
                mkdirsDefensive()
            }
        }
        if (!file.exists()) {
            file.createNewFileDefensive()
        }
        // If the file still does not exist after the defensive creation,
        // CompressedLogsMissingException carries its path; FileOutputStream overwrites any
        // existing zip rather than appending to it.
        return file.takeIfExists()?.let { ZipOutputStream(FileOutputStream(it)) } ?: throw CompressedLogsMissingException(
            file.toString()
        )
    }

    private fun addFilesToZip(dir: File, files: List<File>) {
        // use closes the zip stream, which finishes the archive, even when copying a file throws.
        openZipStream(dir).use { zip ->
            files.forEach { file ->
                zip.addFileToZip(file)
            }
        }
    }

    private fun ZipOutputStream.addFileToZip(file: File) {
        FileInputStream(file).use { input ->
            ZipEntry(file.name).also { putNextEntry(it) }
            copyFrom(input)
        }
    }

    override fun invoke(input: SessionFilesDirectory) {
        try {
            val files = input.screenshotsDirectory.listFiles()?.filter { !it.isDirectory }.orEmpty()
            // A missing directory (listFiles returns null) or an empty one leaves the zip
            // untouched and deletes nothing.
            if (files.isNotEmpty()) {
                addFilesToZip(input.screenshotsZipFile, files)
                // Deletion runs only after the zip stream has closed without error, so a failed
                // zip keeps the screenshots in place.
                input.screenshotsDirectory.deleteRecursively()
            }
        } catch (t: Throwable) {
            // Every Throwable, including Errors, reaches callers wrapped in
            // ScreenshotsZipException.
            throw ScreenshotsZipException(t)
        }
    }
}
