package ai.belmetor.core.storage

import ai.belmetor.core.sdklogger.ILogger
import java.io.File
import java.io.IOException
import java.io.OutputStream

/**
 * File-backed ring of batches that keeps a bounded number of retained batches.
 */
internal abstract class RingBatchStore(
    /** Root directory of the ring. **/
    protected val rootDir: File,

    /** Total entry capacity */
    capacity: Int,

    /** Number of batches to retain, not counting pending-purge batches */
    private val retainedBatches: Int,

    /** Logger */
    protected val logger: ILogger,
) : StorageBackend {

    /** Entries per batch before the batch is sealed **/
    private val batchBudget: Int

    /** All batches tracked in memory, oldest first **/
    protected val batches: MutableList<Batch> = ArrayList()

    /** Seqs of batches whose deletion failed; persisted to .pending_purge. Lazy: init creates rootDir first. **/
    private val pendingPurgeFile by lazy { AtomicFile(File(rootDir, ".pending_purge")) }
    /**
     * Pending-purge batches stay in batches. Reads and counts skip them, and purge() tries to
     * delete them again.
     */
    private val pendingPurge: MutableSet<Int> = mutableSetOf()

    private var closed = false

    /** Seq of the next batch to open **/
    protected var nextSeq = 0

    protected var entryCount: Int = 0

    init {
        require(capacity > 0) {
            "capacity must be > 0"
        }
        require(retainedBatches > 0) {
            "retainedBatches must be > 0"
        }
        // Integer division: capacity 1000 with 3 retained batches gives 333 entries per batch.
        // Capacity 2 with 3 batches gives 0 and is rejected.
        val budget = capacity / retainedBatches
        require(budget > 0) {
            "capacity ($capacity) too small for retainedBatches ($retainedBatches) — per-batch entry budget would be 0"
        }

        if (!rootDir.exists() && !rootDir.mkdirs()) {
            throw IOException("Cannot create ring root dir: ${rootDir.absolutePath}")
        }
        this.batchBudget = budget

        // Must run before the filter below, which keeps only pending-purge seqs that are present
        // in batches.
        loadBatches()
        pendingPurge.addAll(loadPendingPurge())
        // Drop pending-purge entries whose batch is no longer tracked;
        // persist only if anything changed.
        val evictable = batches.map { it.seq }.toSet()
        if (pendingPurge.retainAll(evictable)) {
            persistPendingPurge()
        }
    }

    /**
     * In-memory record of one on-disk batch.
     */
    protected class Batch(
        val seq: Int,
        val path: File,
        var framedFile: FramedFile?,
        var cargoCount: Int = 0,
        var payloadBytes: Long? = null,
    )

    // pending purge tracking
    private fun loadPendingPurge(): Set<Int> {
        /**
         * A missing file gives an empty set, and lines that are not integers are skipped.
         */
        val bytes = pendingPurgeFile.read() ?: return emptySet()
        return try {
            String(bytes, Charsets.UTF_8)
                .lineSequence()
                .mapNotNull { it.trim().toIntOrNull() }
                .toSet()
        } catch (t: Exception) {
            logger.e(javaClass.simpleName, "failed to parse .pending_purge; treating as empty", t)
            emptySet()
        }
    }

    private fun persistPendingPurge() {
        try {
            if (pendingPurge.isEmpty()) {
                pendingPurgeFile.delete()
            } else {
                // One seq per line in ascending order, the format loadPendingPurge() reads back. A
                // failed write is only logged, and the in-memory set still applies.
                val bytes = pendingPurge
                    .sorted()
                    .joinToString("\n")
                    .toByteArray(Charsets.UTF_8)
                pendingPurgeFile.write(bytes)
            }
        } catch (t: Exception) {
            logger.e(javaClass.simpleName, "failed to persist .pending_purge", t)
        }
    }

    protected fun ensureOpen() {
        check(!closed) {
            "${javaClass.simpleName} is closed"
        }
    }

    /**
     * Returns the open tail batch, or opens and appends a new one.
     */
    protected fun activeBatch(): Batch {
        // A sealed tail (null framedFile) or a pending-purge tail is never reused. A new batch
        // gets nextSeq.
        batches.lastOrNull()?.let { last ->
            if (last.framedFile != null && last.seq !in pendingPurge) return last
        }
        val fresh = openBatch(nextBatchId = nextSeq)
        batches.add(fresh)
        nextSeq++
        return fresh
    }

    /**
     * Caches the valid length before closing, so getUsedBytes() need not reopen the sealed batch.
     */
    protected fun sealActive() {
        val last = batches.lastOrNull() ?: return
        val ff = last.framedFile ?: return
        last.payloadBytes = ff.validLength
        ff.sync()
        ff.close()
        last.framedFile = null
    }

    /**
     * Evicts the oldest batches beyond retainedBatches.
     */
    protected fun evictOldest() {
        // Pending-purge batches do not count toward retainedBatches. With 3 retained, 5 batches
        // and 1 pending, 4 count and one is evicted.
        while (batches.size - pendingPurge.size > retainedBatches) {
            val idx = batches.indexOfFirst { it.seq !in pendingPurge }
            if (idx < 0) break
            val evicted = batches[idx]
            evicted.framedFile?.close()
            if (deleteBatch(evicted)) {
                batches.removeAt(idx)
                entryCount -= evicted.cargoCount
            } else {
                // Persist the pending-purge set so the failed batch is retried later.
                logger.w(
                    this::class.java.simpleName,
                    "evict failed for ${evicted.path}; tracking as pending-purge",
                )
                // After this, the loop stops. Eviction runs again only at the next seal.
                pendingPurge.add(evicted.seq)
                persistPendingPurge()
                evicted.framedFile = null
                // Stop evicting after a failed delete
                return
            }
        }
    }

    // Storage format is defined by subclasses.
    protected abstract fun loadBatches()
    protected abstract fun openBatch(nextBatchId: Int): Batch
    protected abstract fun deleteBatch(batch: Batch): Boolean
    protected abstract fun openFramedFile(batch: Batch): FramedFile?
    protected open fun writeCargo(active: Batch, cargo: StorageEntry): Long {
        throw UnsupportedOperationException("${javaClass.simpleName} does not implement writeCargo")
    }
    protected open fun forEachCargo(batch: Batch, consume: (name: String, extension: String, file: File) -> Unit) {
    }
    protected open fun supportsCargo(): Boolean {
        return false
    }

    override fun append(payload: (OutputStream) -> Unit, cargo: StorageEntry?): Long {
        ensureOpen()
        val active = activeBatch()
        val ff = active.framedFile
            ?: error("active batch must have an open FramedFile")

        val start = ff.bodyEnd
        ff.append(payload)
        val added = ff.bodyEnd - start
        if (cargo != null) writeCargo(active, cargo)

        // The seal comes after the append, so a batch holds batchBudget entries. Eviction happens
        // only when a batch is sealed.
        if (ff.entryCount >= batchBudget) {
            sealActive()
            evictOldest()
        }
        return added
    }

    override fun writeBodiesTo(sink: OutputStream) {
        ensureOpen()
        for (batch in batches) {
            if (batch.seq in pendingPurge) continue  // zombie: skip without opening
            // The active batch is read through its open handle; sealed batches are opened and closed here.
            val open = batch.framedFile
            if (open != null) {
                open.writeBodyTo(sink)
                continue
            }
            // use closes the handle even if writeBodyTo throws.
            openFramedFile(batch)?.use { ff ->
                ff.writeBodyTo(sink)
            }
        }
    }

    override fun getUsedBytes(): Long {
        ensureOpen()
        var total = 0L
        for (b in batches) {
            if (b.seq in pendingPurge) continue
            // Uses the open handle first, then the cached length, then reads the file once and
            // caches the result. An unreadable batch counts and caches 0.
            total += b.framedFile?.validLength
                ?: b.payloadBytes
                ?: (openFramedFile(b)?.use { it.validLength } ?: 0L).also { b.payloadBytes = it }
        }
        return total
    }

    /**
     * Deletes every tracked batch. Batches whose deletion fails become the whole new pending-purge
     * set, replacing the old one.
     */
    override fun purge(): Boolean {
        ensureOpen()
        val deleted = mutableListOf<Batch>()
        val newPending = mutableSetOf<Int>()
        var deletedCargoCount = 0
        for (b in batches) {
            b.framedFile?.close()
            if (deleteBatch(b)) {
                deleted.add(b)
                deletedCargoCount += b.cargoCount
            } else {
                newPending.add(b.seq)
                b.framedFile = null
            }
        }
        batches.removeAll(deleted)
        entryCount -= deletedCargoCount
        val changed = newPending != pendingPurge
        pendingPurge.clear()
        pendingPurge.addAll(newPending)
        if (changed) persistPendingPurge()
        // True only if every batch was deleted
        return pendingPurge.isEmpty()
    }

    /**
     * Counts every tracked batch, pending-purge ones included.
     */
    override fun getTrackedBatches(): Int {
        return batches.size
    }

    override fun getBatchCount(): Int {
        return batches.count { it.seq !in pendingPurge }
    }

    override fun getCargoCount(): Int {
        return batches
            .filter { it.seq !in pendingPurge }
            .sumOf { it.cargoCount }
    }

    override fun forEachCargo(consume: (String, String, File) -> Unit) {
        ensureOpen()
        for (batch in batches) {
            if (batch.seq in pendingPurge) continue
            forEachCargo(batch, consume)
        }
    }

    /**
     * False when closed or when the root is not a readable directory. True when no batches are
     * tracked.
     */
    override fun isHealthy(): Boolean {
        if (closed) return false
        if (!rootDir.exists() || !rootDir.isDirectory || !rootDir.canRead()) {
            return false
        }
        if (batches.isEmpty()) return true

        // Only batches with an open handle are checked.
        for (b in batches) {
            if (b.framedFile?.isValid() == false) return false
        }
        return true
    }

    /**
     * Repeated calls do nothing. Files and the pending-purge record stay on disk. Later calls to
     * methods guarded by ensureOpen() throw IllegalStateException.
     */
    override fun close() {
        if (closed) {
            return
        }
        for (b in batches) b.framedFile?.close()
        batches.clear()
        entryCount = 0
        closed = true
    }
    private companion object
}
