package ai.belmetor.library.datahub

import ai.belmetor.library.internal.filestore.DeleteFile
import ai.belmetor.library.internal.filestore.Directory
import ai.belmetor.library.internal.filestore.FileOperation
import ai.belmetor.library.internal.filestore.FileSelector
import ai.belmetor.library.util.LimitConstraintApplier
import java.io.File

/**
 * Writes logs in numbered batches of a tenth of the (device-constrained) [limit] and keeps the
 * [BATCHES_KEPT] newest batches, so a store holds at most [limit] logs.
 */
internal class LimitedBatcher(
    private val limit: Int,
    private val limitConstraintApplier: LimitConstraintApplier,
) : Batcher {
    private var batchNumber = 0
    private var logsInBatch = 0

    private fun batchSize() = maxOf(1, limitConstraintApplier.applyConstraints(limit) / BATCHES_KEPT)

    private fun needsNewBatch() = batchNumber == 0 || logsInBatch >= batchSize()

    override fun batchingOps(): List<FileOperation<Directory, Unit>> {
        if (!needsNewBatch()) return emptyList()
        // The oldest kept batch is dropped, leaving room for the new one.
        val oldestBatch = batchNumber + 1 - BATCHES_KEPT
        return listOfNotNull(
            CreateBatchFileOp("${batchNumber + 1}"),
            DeleteFile(FileSelector<Directory> { File(it, "$oldestBatch.txt") }).takeIf { oldestBatch > 0 },
        )
    }

    override fun onBatchingOpsExecuted() {
        if (needsNewBatch()) {
            batchNumber++
            logsInBatch = 0
        }
    }

    override fun currentBatchName(): String = "$batchNumber"

    override fun onLogWritten() {
        logsInBatch++
    }

    override fun reset() {
        batchNumber = 0
        logsInBatch = 0
    }

    private companion object {
        const val BATCHES_KEPT = 10
    }
}
