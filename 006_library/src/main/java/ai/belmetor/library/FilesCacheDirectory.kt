package ai.belmetor.library

import androidx.annotation.WorkerThread
import java.io.File

interface FilesCacheDirectory {
    /**
     * gets the path to store files on locally
     */
    fun getFilesDirectory(): File?

    /**
     * Deletes the files directory with its content, if it exists.
     */
    @WorkerThread
    fun deleteFilesDirectory() {
        // Does nothing when the directory is null or absent; the deletion result is discarded.
        getFilesDirectory()?.takeIf { it.exists() }?.deleteRecursively()
    }
}
