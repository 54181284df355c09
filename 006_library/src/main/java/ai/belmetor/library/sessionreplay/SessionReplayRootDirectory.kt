package ai.belmetor.library.sessionreplay

import ai.belmetor.library.FilesCacheDirectory
import ai.belmetor.library.internal.filestore.FileOperation
import java.io.File
import java.util.concurrent.Future

/** The session replay root directory (getFilesDirectory) and its session directories. */
internal interface SessionReplayRootDirectory : FilesCacheDirectory {
    fun getCurrentSpanDirectory(): SessionFilesDirectory?

    fun getOldSpansDirectories(): List<SessionFilesDirectory>

    /** Null: no session is running. */
    fun setCurrentSpanId(spanId: String?)

    /** Runs [operation] on the session replay root directory, in order with the other directory tasks. */
    fun <T> runOperation(operation: FileOperation<File, T>): Future<T?>
}
