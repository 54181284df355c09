package ai.belmetor.core.transport.queue

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.platform.Clock
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.error
import ai.belmetor.core.sdklogger.info
import ai.belmetor.core.transport.cache.TransportCache
import ai.belmetor.core.transport.model.Envelope
import ai.belmetor.core.transport.model.internal.EnvelopeId
import ai.belmetor.core.transport.model.internal.EnvelopeMetadata
import ai.belmetor.core.transport.model.internal.EnvelopeStatus
import ai.belmetor.core.transport.model.internal.EnvelopeTail
import ai.belmetor.core.transport.model.internal.TransmittableEnvelope
import ai.belmetor.core.transport.nowMillis
import java.io.IOException
import java.util.TreeMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Priority- and fence-aware outbox queue, ordered by the insertion-FIFO position in each
 * [QueueEntry.id].
 *
 * [take] returns the FIFO head when it is due and not fenced off; otherwise the most-urgent due
 * entry — highest priority, then FIFO by id. Entries held back by a fence are skipped. Payloads
 * live in the [TransportCache]; this indexes only `{id, type, priority, retryAfter, fence}` so
 * [take] never re-reads buffers. The id's insertion-FIFO position is carried by
 * [EnvelopeId.fromMicros].
 */
internal class OutboxQueue(
    private val cache: TransportCache,
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
    private val clock: Clock,
    /** Maximum persisted entries; enqueue past this evicts the least-urgent entry. */
    private val maxOutboxEntries: Int,
) : EnvelopeQueue {

    /** Insertion-FIFO index, keyed by the lexicographically-sortable [EnvelopeId] string. */
    private val entries = TreeMap<String, QueueEntry>()
    private val lock = ReentrantLock()
    private val notEmpty = lock.newCondition()

    override fun enqueue(envelope: Envelope) {
        val trace = diagnostics.startTrace("phx-transport-enqueue")
        try {
            val micros = clock.microTime
            envelope.dependents
            insert(envelope, micros)
        } finally {
            trace.end()
        }
    }

    private fun insert(envelope: Envelope, micros: Long) {
        val id = keyAt(micros)
        val metadata = EnvelopeMetadata.create(
            EnvelopeStatus.QUEUED,
            envelope.type,
            id,
            0,
            envelope.priority,
            fence = envelope.fence,
        )
        // Persist the envelope (metadata + tail + buffer) under the metadata id.
        cache.put(id.value, metadata, envelope.context, envelope.idempotencyKey, envelope.writer)
        // Bound the queue: each new entry past the cap evicts the least-urgent persisted entry.
        val evicted = lock.withLock {
            // The cache write happens before indexing, so take never hands out an id whose payload
            // is not yet persisted.
            entries[id.value] = metadata.toQueueEntry()
            notEmpty.signal()
            evictOverCap()
        }
        // Runs after withLock returns, so the cache scan does not hold up take or other enqueuers.
        purgeEvicted(evicted)
    }

    /**
     * Evicts the least-urgent unblocked entry (lowest priority; ties evicted from the oldest id)
     * while the queue holds more than [maxOutboxEntries]. Called with [lock] held. Returns the
     * evicted ids so the caller can purge their cache files.
     */
    private fun evictOverCap(): List<String> {
        val evicted = mutableListOf<String>()
        // The new entry is already indexed, so it can be evicted itself when it has the strictly
        // lowest priority. For example, with cap 2 and priority ids 3 and 2 queued, a new
        // priority-1 entry is the one removed. Ties fall on the older id.
        while (entries.size > maxOutboxEntries) {
            val victim = leastUrgentEntry()
            entries.remove(victim.id)
            evicted.add(victim.id)
            info(logger, "LCQ-Core", "transport",
                "evicting ${victim.id} (${victim.type.wireValue}); over outbox cap $maxOutboxEntries")
            diagnostics.logEvent("transport_outbox_evict")
        }
        return evicted
    }

    /** The entry not held back by a fence with the lowest priority, oldest id first on ties. */
    private fun leastUrgentEntry(): QueueEntry {
        // Needs at least one unblocked entry; minWith throws NoSuchElementException when the
        // filtered list is empty.
        val active = activeFences()
        return entries.values
            .filter { it.isUnblocked(active) }
            .minWith(compareBy<QueueEntry> { it.priority.id }.thenBy { it.id })
    }

    /**
     * Removes each evicted id from the cache, together with any derived id based on an evicted one.
     * Runs after the lock is released.
     */
    private fun purgeEvicted(evicted: List<String>) {
        // No on-disk read/delete on the enqueue path when nothing was evicted.
        if (evicted.isEmpty()) return
        val evictedSet = evicted.toHashSet()
        val derivedTwins = cache.keys().filter {
            val id = EnvelopeId.parseOrNull(it)
            // Matches ids whose base form is an evicted id, so derived twins leave together with
            // their base.
            id != null && id.isDerived && evictedSet.contains(id.toBase().value)
        }
        (evicted + derivedTwins).forEach { cache.delete(it) }
    }

    /** Index-only entry carrying just `{id, type, priority, retryAfter, fence}` of the metadata. */
    private fun EnvelopeMetadata.toQueueEntry() =
        QueueEntry(id.value, type, priority, retryAfter, fence)

    /**
     * A null retryAfter means due at once; retryAfter equal to now also counts as due.
     */
    private fun QueueEntry.isDue(now: Long) = retryAfter == null || retryAfter <= now

    /** Fence ids held by queued non-master entries; master-fenced entries with these ids are blocked. */
    private fun activeFences(): Set<String> =
        entries.values.mapNotNullTo(HashSet()) { it.fence.takeUnless { f -> f == null || f.isMaster }?.id?.value }

    /** True unless the entry has a master fence whose id is in [active]. Non-fenced entries are free. */
    private fun QueueEntry.isUnblocked(active: Set<String>): Boolean =
        fence == null || !fence.isMaster || fence.id.value !in active

    fun keyAt(micros: Long): EnvelopeId = EnvelopeId.fromMicros(micros)

    override fun requeue(metadata: EnvelopeMetadata) {
        lock.withLock {
            // Replaces any existing entry with the same id, so requeueing never duplicates an
            // entry.
            entries[metadata.id.value] = metadata.toQueueEntry()
            notEmpty.signal()
        }
    }

    override fun take(): QueueEntry {
        lock.lock()
        try {
            while (true) {
                // await releases the lock while waiting; the loop re-checks the map after waking.
                if (entries.isEmpty()) {
                    notEmpty.await()
                    continue
                }
                val now = clock.nowMillis()
                val active = activeFences()
                // Never null, because the empty case was handled above. The TreeMap's first key is
                // the smallest id, which is the oldest insertion.
                val fifoHead = entries.firstEntry()!!.value
                // A dispatchable FIFO head wins even over higher-priority entries behind it;
                // priority only decides when the head is parked or fenced.
                if (fifoHead.isDue(now) && fifoHead.isUnblocked(active)) {
                    entries.remove(fifoHead.id)
                    return fifoHead
                }
                // The insertion-FIFO head isn't dispatchable; take the most-urgent due, fence-clear entry
                // (highest Priority, then FIFO by id). Parked and fenced entries stay queued and do not
                // block the line.
                val ready = entries.values.asSequence()
                    .filter { it.id != fifoHead.id && it.isDue(now) && it.isUnblocked(active) }
                    .maxWithOrNull(compareBy<QueueEntry> { it.priority.id }.thenByDescending { it.id })
                // Ties on priority go to the smaller id, because thenByDescending makes the oldest
                // id the maximum.
                if (ready != null) {
                    entries.remove(ready.id)
                    return ready
                }
                // Nothing dispatchable, but retry-parked entries will be: sleep until the
                // soonest one is due (re-checked on wake) rather than block indefinitely.
                val soonestReadyAt = entries.values.asSequence()
                    .mapNotNull { it.retryAfter }
                    .filter { it > now }
                    .minOrNull()
                if (soonestReadyAt != null) {
                    // Sleeps only until the soonest retryAfter; for example retryAfter 5000 at now
                    // 4200 waits 800 ms (800,000,000 ns). A signal or spurious wakeup ends the
                    // wait early and the loop re-evaluates.
                    notEmpty.awaitNanos(TimeUnit.MILLISECONDS.toNanos(soonestReadyAt - now))
                } else {
                    // Nothing becomes due on its own: wait for the next signal.
                    notEmpty.await()
                }
            }
        } finally {
            // Also runs when await throws InterruptedException, so the lock is not left held.
            lock.unlock()
        }
    }

    override fun find(id: String): TransmittableEnvelope = cache.get(id)

    override fun remove(id: String) {
        lock.withLock {
            entries.remove(id)
        }
        cache.delete(id)
    }

    override fun update(
        id: String,
        meta: (EnvelopeMetadata) -> EnvelopeMetadata,
        tail: (EnvelopeTail) -> EnvelopeTail,
    ) = cache.update(id, meta, tail)

    /**
     * Reads cache keys, so the result includes ids that are not indexed, such as entries pending
     * their primary.
     */
    override fun snapshot(): List<String> = cache.keys()

    override fun recover() {
        val trace = diagnostics.startTrace("phx-transport-recover")
        try {
            val found = cache.keys().mapNotNull { id ->
                try {
                    id to cache.getMetadata(id)
                } catch (e: IOException) {
                    // Tolerate a torn/partial record: drop that one entry and keep recovering the rest
                    // rather than aborting the whole pass. Remove the unreadable entry too, or it is
                    // re-scanned and re-dropped on every recovery.
                    cache.delete(id)
                    error(logger, "LCQ-Core", "transport",
                        "recover: dropping unreadable envelope $id", e)
                    diagnostics.logEvent("transport_quarantine_recover")
                    diagnostics.reportException(e, "transport", "recover", 1)
                    null
                }
            }
            // A derived child pending its primary whose parent is not on disk can never proceed:
            // drop it here and never index it.
            val allIds = found.map { it.first }.toSet()
            // allIds holds only records that read cleanly, so a child whose parent was just
            // dropped as unreadable also counts as orphaned.
            val orphaned = found
                .filter { (_, meta) ->
                    meta.status == EnvelopeStatus.PENDING_PRIMARY &&
                        meta.id.isDerived && meta.id.toBase().value !in allIds
                }
                .map { it.first }
                .toSet()

            // Purged outside the lock.
            orphaned.forEach { id -> cache.delete(id) }

            lock.withLock {
                // Entries pending their primary are not re-indexed.
                found
                    .filter { (id, _) -> id !in orphaned }
                    .filter { (_, meta) -> meta.status != EnvelopeStatus.PENDING_PRIMARY }
                    .forEach { (id, meta) -> entries[id] = meta.toQueueEntry() }
                // signalAll because several recovered entries may serve several waiting takers.
                if (entries.isNotEmpty()) notEmpty.signalAll()
            }
        } finally {
            trace.end()
        }
    }

    /**
     * Only the in-memory index is cleared; cache records and keys stay as they are.
     */
    override fun clear() = lock.withLock { entries.clear() }

    companion object
}
