/*
 * Manages a repro-screenshots folder under a context-derived base directory, with one subfolder
 * per span id. Every task runs on the ordered executor under one shared key, and watchersMap is
 * touched only inside those tasks. The getters block on a submitted Callable, so they must run off
 * the main thread. Construction schedules trimming of leftover span folders down to four. Folders
 * other than the current span's are deleted only once every watcher has consented, and each such
 * cleanse resets all consents to false.
 */
package ai.belmetor.library.visualusersteps

import ai.belmetor.library.SpanIDProvider
import ai.belmetor.library.WatchableSpansCacheDirectory
import ai.belmetor.library.util.extenstions.getOrLogAndReport
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import ai.belmetor.library.util.threading.OrderedExecutorService

import android.content.Context

import androidx.annotation.WorkerThread

import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException

import kotlin.io.deleteRecursively

internal class ReproScreenshotsCacheDirectory(
    private val executor: OrderedExecutorService,
    private val ctxGetter: () -> Context?,
    private val baseDirectoryGetter: (Context) -> File?,
    spanIDProvider: SpanIDProvider
) : WatchableSpansCacheDirectory {

    object ScreenshotPaths {
        fun getScreenshotsDirectory(baseDirectory: File): File =
            File(baseDirectory, "repro-screenshots")

        fun getSpanDirectory(screenshotsDirectory: File, alid: String): File =
            File(screenshotsDirectory, alid)
    }

    /**
     * Read once at construction; old folders are told apart from the current one by comparing
     * names against this value.
     */
    private val currentALID = spanIDProvider.spanId

    /**
     * Maps watcher id to whether it has consented to the next cleanse.
     */
    private val watchersMap = LinkedHashMap<Int, Boolean>()

    init {
        executor.execute("repro-screenshots-dir-op-exec") {
            val oldDirs = getOldDirs()
            trimIfNeeded(oldDirs)
        }
    }

    /**
     * Returns null when no context or base directory is available, so callers skip all file work.
     */
    @WorkerThread
    private fun getInternalFilesDirectory(): File? =
        ctxGetter()?.let(baseDirectoryGetter)?.let(ScreenshotPaths::getScreenshotsDirectory)

    private fun cleanseIfNeeded() {
        runCatching {
            // Cleanse only when there are no watchers or every watcher consented
            if (watchersMap.values.all { it }) {
                getOldDirs(includeCurrent = false).forEach {
                    it.deleteRecursively()
                }

                // Resetting forces every watcher to consent again before the next cleanse.
                watchersMap.keys.forEach { key ->
                    watchersMap[key] = false
                }
            }
        }.runOrLogAndReport("Couldn't cleanse repro screenshots dirs.")
    }

    private fun getOldDirs(includeCurrent: Boolean = false) =
        runCatching {
            // listFiles returns plain files as well as folders; any failure is logged and yields
            // an empty list.
            getInternalFilesDirectory()?.takeIf { it.exists() }?.listFiles { dir ->
                if (dir.name == currentALID && !includeCurrent) return@listFiles false

                true
            }?.toList().orEmpty()
        }.getOrLogAndReport(
            emptyList(),
            "Couldn't retrieve repro screenshots old dirs."
        )

    private fun trimIfNeeded(oldDirs: List<File>) {
        runCatching {
            // Example: 6 old folders give a delta of 2, a non-fatal report, and deletion of the 2
            // oldest, leaving 4; with 5 the delta is 1 and nothing is reported.
            if (oldDirs.size >= 5) {
                val dirsDelta = (oldDirs.size) - 4
                reportNonfatalIfMaxDeltaExceeded(dirsDelta)
                // Sorted newest first, so removeLastOrNull takes the oldest folder each time.
                val oldDirsMut = oldDirs.sortedWith(LastModifiedComparator()).toMutableList()
                repeat(dirsDelta) {
                    oldDirsMut.removeLastOrNull()?.deleteRecursively()
                }
            }
        }.runOrLogAndReport("Couldn't trim repro screenshots old dirs.")
    }

    private fun reportNonfatalIfMaxDeltaExceeded(dirsDelta: Int) {
        runCatching {
            // Throwing inside runCatching is what routes the non-fatal through runOrLogAndReport;
            // a delta above 1 means at least 6 old folders.
            if (dirsDelta > 1) {
                error("Max delta exceeded.")
            }
        }.runOrLogAndReport("Repro screenshots dirs exceeded max allowed delta.")
    }

    @WorkerThread
    override fun getFilesDirectory(): File? =
        executor.submit("repro-screenshots-dir-op-exec", Callable {
            getInternalFilesDirectory()?.let {
                // Creates the folder on demand; a failed mkdirs is not checked, so the returned
                // File may not exist.
                if (!it.exists()) it.mkdirs()
                it
            }
        }).get()

    @WorkerThread
    override fun getCurrentSpanDirectory(): File? =
        executor.submit("repro-screenshots-dir-op-exec", Callable {
            getInternalFilesDirectory()?.let {
                // Uses the span id captured at construction, since setCurrentSpanId is ignored.
                val spanDir = ScreenshotPaths.getSpanDirectory(it, currentALID)
                if (!spanDir.exists()) {
                    spanDir.mkdirs()
                }

                return@let spanDir
            }
        }).get()

    @WorkerThread
    override fun getOldSpansDirectories(): List<File> =
        executor.submit(
            "repro-screenshots-dir-op-exec",
            Callable { getOldDirs(includeCurrent = true) }
        ).get()

    // intentional no-op as we capture only screenshots of the current ALID
    override fun setCurrentSpanId(spanId: String?) { }

    override fun addWatcher(watcherId: Int) {
        executor.execute("repro-screenshots-dir-op-exec") {
            // A repeated add keeps the watcher's existing consent instead of clearing it.
            if (!watchersMap.containsKey(watcherId)) {
                watchersMap[watcherId] = false
            }
        }
    }

    override fun consentOnCleansing(watcherId: Int) {
        executor.execute("repro-screenshots-dir-op-exec") {
            // Consent from an unregistered id is ignored and triggers no cleanse.
            if (watchersMap.containsKey(watcherId)) {
                watchersMap[watcherId] = true

                cleanseIfNeeded()
            }
        }
    }

    override fun removeWatcher(watcherId: Int) {
        executor.execute("repro-screenshots-dir-op-exec") {
            if (watchersMap.containsKey(watcherId)) {
                watchersMap.remove(watcherId)

                // Removing a holdout can leave only consenting watchers, so cleansing is rechecked
                // here.
                cleanseIfNeeded()
            }
        }
    }

    @WorkerThread
    @Throws(InterruptedException::class, ExecutionException::class)
    override fun queryWatcherConsent(watcherId: Int): Boolean? =
        executor.submit("repro-screenshots-dir-op-exec", Callable {
            // Null means the watcher is not registered, distinct from false for not yet consented.
            watchersMap[watcherId]
        }).get()

    @WorkerThread
    override fun deleteFilesDirectory() {
        super.deleteFilesDirectory()
    }
}
