/*
 * Maps a session id to its own folder under a parent directory and derives fixed paths inside it
 * for the session's logs, log copy, screenshots folder and screenshots zip.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.FilesCacheDirectory
import ai.belmetor.library.internal.filestore.Directory
import java.io.File

class SessionFilesDirectory(
    val sessionId: String,
    private val parent: File,
) : FilesCacheDirectory {

    override fun getFilesDirectory(): File = File(parent, sessionId)

    /**
     * Each File getter builds a fresh path on every call and neither checks nor creates anything
     * on disk.
     */
    val logsFile: File
        get() = File(getFilesDirectory(), "logs.txt")

    val logsCpFile: File
        get() = File(getFilesDirectory(), "logs-cp.txt")

    val screenshotsDirectory: Directory
        get() = Directory(getFilesDirectory(), "screenshots")

    val screenshotsZipFile: File
        get() = File(getFilesDirectory(), "screenshots-cp.zip")

    override fun deleteFilesDirectory() {
        super.deleteFilesDirectory()
    }
}
