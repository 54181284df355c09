package ai.belmetor.core.datahub

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.debug
import ai.belmetor.core.sdklogger.error
import ai.belmetor.core.sdklogger.info
import ai.belmetor.core.sdklogger.verbose
import ai.belmetor.core.sdklogger.warn
import ai.belmetor.core.threading.ParallelDispatcher
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Coordinates [BatchPipeline] decisions, bucket writes, drains, and
 * drop diagnostics.
 *
 * Lifecycle:
 * 1. [submit] hands entries to the dispatcher, bounded by
 *    `submitQueueCapacity`. Submits arriving after [shutdown] are dropped
 *    silently.
 * 2. Per-entry handling: [BatchPipeline.route] returns a decision; the hub
 *    applies the [RoutingDecision.Write.flags] literally via the
 *    appropriate bucket's [BatchSink.write].
 * 3. [hasBatch] / [getBatch] → [DrainSession]: forwards
 *    [BatchWriter.setListener] to each requested bucket within a scope; on
 *    [BatchWriter.commit], purges those buckets via [BatchSink.purge].
 * 4. [setPaused] / [flush] forward to [BatchPipeline].
 * 5. [start] = cold-start purge of both buckets. [shutdown] sets the
 *    shutting-down latch and purges (best-effort) both buckets.
 */
internal class DataHubImpl(
    private val submitQueueCapacity: Int,
    private val dispatcher: ParallelDispatcher,
    private val router: BatchPipeline,
    private val liveBucket: BatchSink,
    private val tombstoneBucket: BatchSink,
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
    private val entryDecorator: BatchTransformer,
) : DataHub {

    /**
     * Latch read without the lock and again inside [lock]. Once [shutdown] sets it, nothing resets
     * it, so submits, routing and drains stay off for this instance.
     */
    private val shuttingDown: AtomicBoolean = AtomicBoolean(false)
    /**
     * Counts entries admitted by [submit] that have not yet finished on the dispatcher. It is
     * compared against `submitQueueCapacity`.
     */
    private val pendingSubmissions: AtomicInteger = AtomicInteger(0)
    /**
     * Serialises routing, bucket writes, drain listeners, purges and [hasBatch], so a drain never
     * sees a split decision with only one of its writes applied.
     */
    private val lock: Any = Any()

    init {
        logger.info(
            LOGGER_TAG, "hub",
            "DataHub initialized (submit queue capacity = $submitQueueCapacity)"
        )
    }

    /**
     * Per-drain object returned by [getBatch]. [name] feeds every bucket in
     * [scope] into a [SegmentDigest] and returns its hex digest. On each
     * [setListener] call, the caller's sink is set as listener on every
     * bucket in [scope]. On [commit], the buckets in [scope] are purged,
     * provided a previous [setListener] call succeeded.
     */
    private inner class DrainSession(private val scope: Int) : BatchWriter {
        override fun getName(): String {
            // The digest is set as listener on every bucket in scope, so the hex reflects
            // their current content. After shutdown it is the digest of nothing fed.
            val trace = diagnostics.startTrace("phx-hub-batch-id")
            try {
                val digest = SegmentDigest()
                if (shuttingDown.get()) {
                    logger.debug(LOGGER_TAG, "hub", "drain batchId after shutdown — empty-content digest")
                    return digest.digestHex()
                }
                // Checked again under the lock because [shutdown] may set the latch between
                // the unlocked check and taking the lock.
                synchronized(lock) {
                    if (shuttingDown.get()) return@synchronized
                    if (scope and LogicalBucket.LIVE != 0) liveBucket.setListener(digest)
                    if (scope and LogicalBucket.TOMBSTONE != 0) tombstoneBucket.setListener(digest)
                    logger.debug(LOGGER_TAG, "hub", "drain batchId scope=$scope computed")
                }
                return digest.digestHex()
            } finally {
                trace.end()
            }
        }

        /**
         * Set only after the listener is set on every bucket in scope. Without it, [commit] purges
         * nothing, so a drain whose delivery threw never deletes that data.
         */
        private var committed: Boolean = false

        override fun setListener(sink: SegmentListener) {
            val trace = diagnostics.startTrace("phx-hub-drain")
            try {
                if (shuttingDown.get()) {
                    logger.debug(LOGGER_TAG, "hub", "drain writeTo after shutdown — no-op")
                    return
                }
                synchronized(lock) {
                    if (shuttingDown.get()) {
                        logger.debug(LOGGER_TAG, "hub", "drain writeTo after shutdown — no-op")
                        return
                    }
                    // A throw from either bucket leaves `committed` false and is rethrown to the
                    // caller after logging.
                    try {
                        if (scope and LogicalBucket.LIVE != 0) liveBucket.setListener(sink)
                        if (scope and LogicalBucket.TOMBSTONE != 0) tombstoneBucket.setListener(sink)
                        logger.debug(LOGGER_TAG, "hub", "drain writeTo scope=$scope completed")
                        committed = true
                    } catch (t: Exception) {
                        logger.error(LOGGER_TAG, "hub",
                            "drain scope=$scope aborted by throw", t)
                        diagnostics.reportException(t, "hub", "drain-aborted")
                        throw t
                    }
                }
            } finally {
                trace.end()
            }
        }

        override fun commit() {
            val trace = diagnostics.startTrace("phx-hub-drain-commit")
            try {
                if (!committed) {
                    logger.warn(LOGGER_TAG, "hub", "drain commit without successful writeTo — no-op")
                    return
                }
                // After shutdown, the buckets were already purged by shutdown().
                if (shuttingDown.get()) {
                    logger.debug(LOGGER_TAG, "hub",
                        "drain commit after shutdown — clear already performed by shutdown()")
                    return
                }
                synchronized(lock) {
                    // Checked again under the lock for the same reason as in [name].
                    if (shuttingDown.get()) return@synchronized
                    // Exceptions from `purge()` are not caught here and reach the [commit] caller.
                    // Partitions that purge returns as failed are only reported.
                    purgeBuckets(scope)
                    logger.debug(LOGGER_TAG, "hub", "drain commit scope=$scope — partitions cleared")
                }
            } finally {
                trace.end()
            }
        }
    }

    private fun handleEntry(entry: BatchItem) {
        // Entries still queued on the dispatcher when shutdown begins are dropped here.
        if (shuttingDown.get()) return
        try {
            if (!acceptEntry(entry)) return
            val decision: RoutingDecision
            // [BatchPipeline.route] and [BatchPipeline.recordWrite] both run under one lock, so
            // each route sees every earlier write's quota use. Two entries cannot both take the
            // last slot.
            synchronized(lock) {
                decision = router.route(entry)
                logger.verbose(
                    LOGGER_TAG, "hub",
                    "Routing entry type=${entry.getType()} purposes=${entry.size()} " +
                            "→ decision=${decision::class.simpleName}"
                )
                applyDecision(entry, decision)
            }
        } catch (t: Throwable) {
            // Catching Throwable keeps a failing entry from escaping into the dispatcher task. The
            // task's finally in [submit] still releases the queue slot.
            logger.error(LOGGER_TAG, "hub", "Unexpected exception in handleEntry", t)
            diagnostics.reportException(t, "hub", "handle-entry-failed", 1)
        }
    }

    private fun acceptEntry(entry: BatchItem): Boolean {
        // Reads the entry's metadata; every entry is accepted.
        @Suppress("UNUSED_VARIABLE") val meta = entry.meta
        return true
    }

    private fun applyDecision(entry: BatchItem, decision: RoutingDecision) {
        when (decision) {
            RoutingDecision.Discard -> Unit
            is RoutingDecision.DiscardWithDiagnostics ->
                diagnostics.logEvent(decision.diagnosticKey)
            is RoutingDecision.Single -> writeToBucket(
                entryDecorator.transform(entry), decision.write
            )
            is RoutingDecision.Multi -> {
                // Decorate once per entry, then forward the decorated entry
                // to every write in order.
                val decorated = entryDecorator.transform(entry)
                // Each write catches its own failure, so a failed TOMBSTONE write does not stop
                // the LIVE write that follows.
                decision.writes.forEach { writeToBucket(decorated, it) }
            }
        }
    }

    private fun writeToBucket(entry: BatchItem, write: RoutingDecision.Write) {
        // For an unknown bucket value, the write is skipped and [bucketFor] reports it.
        val bucket = bucketFor(write.bucket) ?: return
        try {
            val bytesWritten = bucket.write(entry, write.flags)
            // Runs only after `write` returns, so a write that throws consumes no quota.
            router.recordWrite(write, bytesWritten)
        } catch (t: Exception) {
            logger.error(LOGGER_TAG, "hub",
                "bucket.write failed (bucket=${write.bucket}, flags=${write.flags}, " +
                        "type=${entry.getType()})", t)
            diagnostics.reportException(t, "hub", "bucket-write-failed")
        }
    }

    private fun bucketFor(logicalBucket: Int): BatchSink? = when (logicalBucket) {
        LogicalBucket.LIVE -> liveBucket
        LogicalBucket.TOMBSTONE -> tombstoneBucket
        else -> {
            logger.error(LOGGER_TAG, "hub",
                "Unknown LogicalBucket value: $logicalBucket")
            diagnostics.reportException(
                IllegalStateException("unknown_logical_bucket=$logicalBucket"),
                "hub", "unknown-logical-bucket", 1
            )
            null
        }
    }

    /**
     * Purge the buckets this scope represents and report every partition
     * whose purge failed.
     */
    private fun purgeBuckets(scope: Int) {
        // Unlike [purgeBucket], exceptions are not caught here, so a throw from the LIVE purge
        // skips the TOMBSTONE purge.
        if (scope and LogicalBucket.LIVE != 0) {
            reportPurgeFailures(liveBucket.purge())
        }
        if (scope and LogicalBucket.TOMBSTONE != 0) {
            reportPurgeFailures(tombstoneBucket.purge())
        }
    }

    /**
     * For each partition returned by `purge()` as failed, log an ERROR and
     * report `"drain_clear_failed"` to diagnostics.
     */
    private fun reportPurgeFailures(failures: Set<PartitionKey>) {
        for (key in failures) {
            logger.error(
                LOGGER_TAG, "hub",
                "purge reported failure for $key — primitive will retry on next purge"
            )
            diagnostics.reportException(
                IllegalStateException("drain_clear_failed: $key"),
                "hub", "drain-clear-failed"
            )
        }
    }

    /**
     * Used by [start] and [shutdown]. A throw from one bucket is logged, and the other bucket is
     * still purged.
     */
    private fun purgeBucket(bucket: BatchSink, label: String) {
        try {
            // `purge()` returns the partitions it failed to clear; each one
            // is logged as a WARN.
            val failures = bucket.purge()
            for (key in failures) {
                logger.warn(
                    LOGGER_TAG, "hub",
                    "$label bucket purge: $key reported failure (will retry on next purge)"
                )
            }
        } catch (t: Exception) {
            logger.error(LOGGER_TAG, "hub", "bucket.purge() threw for $label", t)
            diagnostics.reportException(t, "hub", "purge-failed")
        }
    }

    override fun submit(entry: BatchItem) {
        if (shuttingDown.get()) return
        // Bounded queue: at capacity the newest entry is dropped with a WARN
        // and a diagnostic event.
        val depth = pendingSubmissions.incrementAndGet()
        if (depth > submitQueueCapacity) {
            // Undo the increment so the counter reflects admitted entries only.
            pendingSubmissions.decrementAndGet()
            logger.warn(
                LOGGER_TAG, "hub",
                "Submit queue overflow (depth=$depth > capacity=$submitQueueCapacity) — dropping newest"
            )
            diagnostics.logEvent("submit_queue_overflow")
            return
        }
        try {
            dispatcher.execute {
                try {
                    handleEntry(entry)
                } finally {
                    pendingSubmissions.decrementAndGet()
                }
            }
        } catch (t: Exception) {
            // The task never ran, so its finally will not release the slot. It is released here
            // instead.
            pendingSubmissions.decrementAndGet()
            logger.error(LOGGER_TAG, "hub", "Dispatcher rejected submission", t)
            diagnostics.reportException(t, "hub", "submit-dispatch-failed")
        }
    }

    override fun hasBatch(scope: Int): Boolean {
        if (shuttingDown.get()) return false
        synchronized(lock) {
            // True when any bucket selected by the `scope` bitmask reports full. Buckets outside
            // scope are ignored.
            val live = scope and LogicalBucket.LIVE != 0 && liveBucket.isFull
            return live || scope and LogicalBucket.TOMBSTONE != 0 && tombstoneBucket.isFull
        }
    }

    override fun getBatch(scope: Int): BatchWriter = DrainSession(scope)

    override fun setPaused(allowed: Boolean) {
        router.setPaused(allowed)
    }

    override fun flush() {
        router.flush()
    }

    override fun start() {
        val trace = diagnostics.startTrace("phx-hub-purge")
        try {
            synchronized(lock) {
                logger.info(LOGGER_TAG, "hub", "Cold-start recovery — purging buckets")
                purgeBucket(liveBucket, "live")
                purgeBucket(tombstoneBucket, "tombstone")
            }
        } finally {
            trace.end()
        }
    }

    override fun shutdown() {
        // Only the first call purges. Later calls return at once.
        if (!shuttingDown.compareAndSet(false, true)) return
        logger.info(LOGGER_TAG, "hub", "Shutdown invoked — purging and ceasing submissions")
        // Best-effort purge of both buckets.
        synchronized(lock) {
            purgeBucket(liveBucket, "live")
            purgeBucket(tombstoneBucket, "tombstone")
        }
    }

    companion object {
        private const val LOGGER_TAG = "LCQ-Core"
    }
}
