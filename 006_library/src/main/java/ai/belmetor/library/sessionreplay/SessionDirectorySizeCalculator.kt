/*
 * Sums the disk size of session directories, counting for each one a logs part and a screenshots
 * part. Each part takes the first source that exists: logsFile before logsCpFile, and the
 * screenshots directory before screenshotsZipFile. A part with no source adds 0.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.internal.filestore.FileOperation

internal class SessionDirectorySizeCalculator : FileOperation<List<SessionFilesDirectory>, Long> {

    private fun computeDirectorySize(directory: SessionFilesDirectory): Long {
        // For example, a 100-byte logsFile plus only a 50-byte screenshotsZipFile gives 150.
        return computeCoreFilesSize(directory) + computeExtraFilesSize(directory)
    }

    private fun computeCoreFilesSize(directory: SessionFilesDirectory): Long =
        getPrimaryFileSize(directory)
            ?: getSecondaryFileSize(directory)
            ?: 0L // no size to be added to the session

    private fun getPrimaryFileSize(directory: SessionFilesDirectory) =
        directory.logsFile.takeIf { it.exists() }?.length()

    private fun getSecondaryFileSize(directory: SessionFilesDirectory) =
        directory.logsCpFile.takeIf { it.exists() }?.length()

    private fun computeExtraFilesSize(directory: SessionFilesDirectory): Long =
        getChildFilesSize(directory)
            ?: getFooterFileSize(directory)
            ?: 0L // no extra size to be added to the session

    /**
     * An existing but empty directory sums to 0, not null, so the zip file is then ignored; only a
     * null listFiles result falls through to the zip.
     */
    private fun getChildFilesSize(directory: SessionFilesDirectory) =
        directory.screenshotsDirectory
            .takeIf { it.exists() }
            ?.listFiles()
            ?.sumOf { it.length() }

    private fun getFooterFileSize(directory: SessionFilesDirectory) =
        directory.screenshotsZipFile.takeIf { it.exists() }?.length()

    override fun invoke(input: List<SessionFilesDirectory>): Long {
        return input.sumOf { computeDirectorySize(it) }
    }
}
