/*
 * Writes one screenshot log's bitmap to a file in the screenshots directory and returns the file's
 * length in bytes. invoke creates the parent directory if needed and compresses the bitmap through
 * a buffered stream. It then frees the bitmap, checks that the file exists and passes its path to
 * an encryption step. Any failure along the way, including the directory and missing-file
 * exceptions it throws itself, is wrapped in FileWriteException.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.internal.filestore.FileOperation
import ai.belmetor.library.sessionreplay.bitmap.BitmapCompressor
import ai.belmetor.library.sessionreplay.model.ScreenshotLog
import ai.belmetor.library.sessionreplay.monitoring.CompressedLogsMissingException
import ai.belmetor.library.sessionreplay.monitoring.DirectoryMissingException
import ai.belmetor.library.sessionreplay.monitoring.FileWriteException
import ai.belmetor.library.util.extenstions.deleteDefensive
import ai.belmetor.library.util.extenstions.mkdirsDefensive
import android.net.Uri
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

internal class ScreenshotFileOperation(
    val screenshot: ScreenshotLog,
    private val compressor: BitmapCompressor
) : FileOperation<SessionFilesDirectory, Long> {
    /**
     * When the bitmap is already null nothing is written, but the stream has still created the
     * file, so invoke returns 0; a compression failure deletes the partial file and rethrows.
     */
    private fun BufferedOutputStream.writeScreenshot(savingFile: File) =
        screenshot.bitmap?.let { bitmap ->
            runCatching {
                compressor.compress(bitmap, this)
            }.onFailure {
                savingFile.deleteDefensive()
            }.getOrThrow()
        }

    override fun invoke(input: SessionFilesDirectory): Long {
        val savingFile: File = screenshot.fileName.let { File(input.screenshotsDirectory, it) }
        return runCatching {
            savingFile.parentFile?.apply {
                if (!exists()) {
                    mkdirsDefensive()
                }
            }

            if (savingFile.parentFile?.exists() == false) {
                throw DirectoryMissingException(savingFile.parentFile.toString())
            }
            BufferedOutputStream(FileOutputStream(savingFile)).use { outStream ->
                outStream.writeScreenshot(savingFile)
            }
            // The bitmap is released only after the stream is closed, and only when compression
            // did not throw.
            screenshot.clearBitmap()
            if (!savingFile.exists()) {
                throw CompressedLogsMissingException(savingFile.toString())
            }
            Uri.fromFile(savingFile).path?.let { path -> InstabugCore.encryptBeforeMarshmallow(path) }
            savingFile.length()
        }.getOrElse {
            throw FileWriteException(it)
        }
    }
}
