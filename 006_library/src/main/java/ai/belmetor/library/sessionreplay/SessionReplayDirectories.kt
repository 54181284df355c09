/*
 * Resolves a session-replay folder under a base directory taken from the context. It splits that
 * folder's entries into the current span's directory and all other (old) span directories. Every
 * lookup, file operation and span-ID change is submitted to the executor under one tag, so
 * currentSpanId is touched only from that executor's tasks. The get methods block on the returned
 * future, and report and log any failure, giving null or an empty list. The submit and run methods
 * hand the Future back to the caller instead.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.internal.filestore.FileOperation
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage
import ai.belmetor.library.util.threading.OrderedExecutorService
import android.content.Context
import androidx.annotation.WorkerThread
import java.io.File
import java.io.FileFilter
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future

/**
 * This class is responsible for managing the session replay directories.
 * It resolves the session replay directory, and
 * the span directory for the current span
 * It also keeps track of the current span ID.
 *
 * the current limitation is that we can only manage one
 * ongoing span at a time.
 */
internal class SessionReplayDirectories(
    private val executor: OrderedExecutorService,
    private val ctxGetter: () -> Context?,
    private val baseDirectoryGetter: (Context) -> File?,
) : SessionReplayRootDirectory {
    /**
     * Null means no current span: createCurrentSpanDirectory then yields null, and
     * listOldSpanDirectories treats every entry as old.
     */
    private var currentSpanId: String? = null

    /**
     * Only builds the path baseDir/session-replay and does not create it. It gives null if the
     * context or the base directory is null.
     */
    @WorkerThread
    private fun getSessionDirectory(): File? =
        ctxGetter()?.let {
            baseDirectoryGetter(it)?.let { baseDir ->
                File(baseDir, SESSION_REPLAY_DIR)
            }
        }

    /**
     * Yields null when no span ID is set or the session folder cannot be resolved.
     */
    @WorkerThread
    private fun createCurrentSpanDirectory(): SessionFilesDirectory? =
        currentSpanId?.let {
            getSessionDirectory()
                ?.let { parentDirectory ->
                    SessionFilesDirectory(it, parentDirectory)
                }
        }

    /**
     * Keeps every entry whose name differs from currentSpanId, so with span "b" and entries a, b
     * and c the result is a and c. listFiles returns null for a missing folder, and that case
     * becomes an empty list.
     */
    @WorkerThread
    private fun listOldSpanDirectories() =
        getSessionDirectory()?.let { parentDirectory ->
            parentDirectory
                .listFiles(FileFilter { it.name != currentSpanId })
                ?.map { spanDir ->
                    SessionFilesDirectory(
                        sessionId = spanDir.name,
                        parent = parentDirectory,
                    )
                }.orEmpty()
        } ?: emptyList()

    /**
     * Blocks the caller until the task has run. Exceptions inside the task are reported and logged
     * and become null, but get() itself can still throw.
     */
    override fun getFilesDirectory(): File? =
        executor
            .submit(SR_EXECUTOR_TAG) {
                runCatching { getSessionDirectory() }
                    .onFailure { throwable ->
                        val errorMessage = "Failure while retrieving files dir".constructErrorMessage(throwable)
                        InstabugCore.reportError(throwable, errorMessage)
                        BelmetorSDKLogger.e(LOG_TAG, errorMessage, throwable)
                    }.getOrNull()
            }.get()

    /**
     * The declared exceptions come from get(), for example when the waiting thread is interrupted.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    override fun getCurrentSpanDirectory(): SessionFilesDirectory? =
        executor
            .submit(SR_EXECUTOR_TAG) {
                runCatching { createCurrentSpanDirectory() }
                    .onFailure { throwable ->
                        val errorMessage = "Failure while retrieving current dir".constructErrorMessage(throwable)
                        InstabugCore.reportError(throwable, errorMessage)
                        BelmetorSDKLogger.e(LOG_TAG, errorMessage, throwable)
                    }.getOrNull()
            }.get()

    /**
     * A failed lookup gives null, and that null is mapped to an empty list here.
     */
    override fun getOldSpansDirectories(): List<SessionFilesDirectory> =
        executor
            .submit(SR_EXECUTOR_TAG) {
                runCatching { listOldSpanDirectories() }
                    .onFailure { throwable ->
                        val errorMessage = "Failure while retrieving old dirs".constructErrorMessage(throwable)
                        InstabugCore.reportError(throwable, errorMessage)
                        BelmetorSDKLogger.e(LOG_TAG, errorMessage, throwable)
                    }.getOrNull()
            }.get() ?: emptyList()

    /**
     * Returns before the ID is applied, because the assignment runs later as an executor task.
     */
    override fun setCurrentSpanId(spanId: String?) {
        executor.execute(SR_EXECUTOR_TAG) {
            runCatching { currentSpanId = spanId }
                .onFailure { throwable ->
                    val errorMessage = "Failure while setting current span ID".constructErrorMessage(throwable)
                    InstabugCore.reportError(throwable, errorMessage)
                    BelmetorSDKLogger.e(LOG_TAG, errorMessage, throwable)
                }
        }
    }

    /**
     * The operation is skipped when there is no current span, and the future then yields null.
     * Exceptions thrown by the operation are not caught here, so they surface through the Future.
     */
    internal fun <T> submitOnSessionDirectory(operation: FileOperation<SessionFilesDirectory, T>): Future<T?> =
        executor.submit(SR_EXECUTOR_TAG) {
            createCurrentSpanDirectory()
                ?.let { safeDir ->
                    operation(safeDir)
                }
        }

    /**
     * The operation always runs, even with an empty list.
     */
    internal fun <T> submitOnOldSpans(operation: FileOperation<List<SessionFilesDirectory>, T>): Future<T> =
        executor.submit(SR_EXECUTOR_TAG) { operation(listOldSpanDirectories()) }

    /**
     * The future yields null if the session folder cannot be resolved.
     */
    override fun <T> runOperation(operation: FileOperation<File, T>): Future<T?> =
        executor.submit(SR_EXECUTOR_TAG) {
            getSessionDirectory()?.let { operation(it) }
        }

    companion object {
        /**
         * Shared by every submission in this class.
         */
        private const val SR_EXECUTOR_TAG = "SR-dir-exec"
        private const val SESSION_REPLAY_DIR = "session-replay"
        private const val LOG_TAG = "BELMETOR-SR"
    }
}
