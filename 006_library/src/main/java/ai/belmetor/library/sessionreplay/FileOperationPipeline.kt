/*
 * Runs two passes over session directories, compressing every one before zipping any screenshots,
 * then returns their session ids in input order; an exception from either step stops the rest.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.internal.filestore.FileOperation

internal class FileOperationPipeline(
    private val compressor: FileOperation<SessionFilesDirectory, Unit> = LogsFileCompressor.compressOperation,
    private val screenshotZipper: FileOperation<SessionFilesDirectory, Unit> = ScreenshotZipper()
) : FileOperation<List<SessionFilesDirectory>, List<String>> {

    override fun invoke(input: List<SessionFilesDirectory>): List<String> {
        input.forEach { compressor(it) }
        input.forEach { screenshotZipper(it) }
        return input.map { it.sessionId }
    }
}
