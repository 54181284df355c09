/*
 * Keeps the newest SRAnalytics per session id in an in-memory map and writes the whole map to disk
 * in one pass, either when the single armed timer fires or right before a retrieve or delete. The
 * scheduler thread only posts the flush back onto the ordered executor under the same key, so the
 * map and the timer handle are never touched concurrently. Any flush cancels the timer, and the
 * next store arms a fresh one.
 */
package ai.belmetor.library.sessionreplay.monitoring

import ai.belmetor.library.internal.filestore.DataAggregator
import ai.belmetor.library.internal.filestore.DeleteDirectoryOperation
import ai.belmetor.library.internal.filestore.Directory
import ai.belmetor.library.internal.filestore.MultiSpanOperation
import ai.belmetor.library.internal.filestore.ReadJSONFromFile
import ai.belmetor.library.internal.filestore.Span
import ai.belmetor.library.internal.filestore.SpansSelector
import ai.belmetor.library.internal.filestore.WriteJSONToFile
import ai.belmetor.library.sessionreplay.monitoring.MonitoringDirectory.MonitoringDirectoryProvider
import ai.belmetor.library.util.extenstions.createNewFileDefensive
import ai.belmetor.library.util.extenstions.mkdirsDefensive
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import ai.belmetor.library.util.threading.OrderedExecutorService
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Writes each session's latest analytics to sr-monitoring/<session id>/analytics.txt, at most once
 * per [writeDelayMs]: stores in between only replace the pending copy. Reads and deletes write the
 * pending copies first. All file work runs in order on [executor].
 */
internal class ScheduledAnalyticsDataStore(
    private val executor: OrderedExecutorService,
    private val scheduler: ScheduledExecutorService,
    private val directoryProvider: MonitoringDirectoryProvider,
    private val writeDelayMs: Long = 1000L,
) : AnalyticsDataStore {
    // Touched only on the executor.
    private val pending = LinkedHashMap<String, SRAnalytics>()
    /**
     * Non-null while a flush is armed; only writePending clears it.
     */
    private var scheduledWrite: ScheduledFuture<*>? = null

    override fun store(analytics: SRAnalytics) = executor.execute(EXECUTION_KEY) {
        pending[analytics.sessionId] = analytics
        // Only the first store after a flush arms the timer. For example, with the 1000 ms delay
        // and stores at 0, 300 and 900 ms, one write happens near 1000 ms and carries the 900 ms
        // copy.
        if (scheduledWrite == null) {
            // The timer task does no file work itself; it hands writePending back to the executor
            // so it is queued behind any earlier store, retrieve or delete.
            scheduledWrite = scheduler.schedule(
                { executor.execute(EXECUTION_KEY) { writePending() } },
                writeDelayMs,
                TimeUnit.MILLISECONDS,
            )
        }
    }

    override fun retrieve(
        aggregatorFactory: () -> DataAggregator<SRAnalytics?>,
        spansSelector: SpansSelector<Span, Directory>,
    ): Future<List<SRAnalytics?>> = executor.submit(EXECUTION_KEY) {
        // Flushing first lets the read see analytics stored during the delay window.
        writePending()
        val read = MultiSpanOperation(sessionsOf(spansSelector)) { directory: SessionDirectory ->
            ReadJSONFromFile(AnalyticsFileSelector(), aggregatorFactory())(directory)
        }
        // With no monitoring directory, the result is an empty list rather than null.
        directoryProvider()?.let { read(it) } ?: emptyList()
    }

    override fun delete(spansSelector: SpansSelector<Span, Directory>) = executor.execute(EXECUTION_KEY) {
        // Flushing before deleting writes the pending copies and cancels the timer, so they are
        // removed too and a later timer cannot recreate a deleted session directory.
        writePending()
        directoryProvider()?.let { MultiSpanOperation(spansSelector, DeleteDirectoryOperation())(it) }
    }

    /**
     * Rebuilds each span the selector picks as a SessionDirectory with the same name under the
     * monitoring directory.
     */
    private fun sessionsOf(spansSelector: SpansSelector<Span, Directory>) =
        SpansSelector<MonitoringDirectory, SessionDirectory> { monitoringDirectory ->
            spansSelector(monitoringDirectory).map { SessionDirectory(it.name, monitoringDirectory) }
        }

    private fun writePending() {
        // cancel(false) does not interrupt a timer that already fired. Its queued writePending
        // then runs on an empty map and writes nothing.
        scheduledWrite?.cancel(false)
        scheduledWrite = null
        val analytics = pending.values.toList()
        // The map is cleared before the directory check, so when no directory is available these
        // analytics are dropped.
        pending.clear()
        val monitoringDirectory = directoryProvider() ?: return
        analytics.forEach { write(it, monitoringDirectory) }
    }

    private fun write(analytics: SRAnalytics, monitoringDirectory: MonitoringDirectory) {
        // Errors are logged and reported one session at a time, so one failing write does not stop
        // the rest.
        runCatching {
            // A session whose analytics serialize to null is skipped without touching the disk.
            val json = analytics.toJson() ?: return@runCatching
            val sessionDirectory = SessionDirectory(analytics.sessionId, monitoringDirectory)
            sessionDirectory.mkdirsDefensive()
            // Creates the file only when it is absent, so an existing file is overwritten by the
            // write below.
            sessionDirectory.analyticsFile.takeUnless { it.exists() }?.createNewFileDefensive()
            WriteJSONToFile(AnalyticsFileSelector(), json)(sessionDirectory)
        }.runOrLogAndReport("[Monitoring] Error while storing SR analytics", tag = "BELMETOR-SR")
    }

    private companion object {
        const val EXECUTION_KEY = "SR-monitoring-store"
    }
}
