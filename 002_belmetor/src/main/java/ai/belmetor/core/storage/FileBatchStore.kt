/*
 * Keeps ring batches as files named "<seq>.batch" directly under the root directory. loadBatches
 * rebuilds the inherited batch list from existing files in ascending sequence order and moves
 * nextSeq past the highest one. openBatch and openFramedFile wrap a batch file in a FramedFile,
 * and deleteBatch removes it from disk.
 */
package ai.belmetor.core.storage

import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.storage.RingBatchStore.Batch
import java.io.File

internal class FileBatchStore
    internal constructor(
        rootDir: File,
        capacity: Int,
        retainedBatches: Int,
        logger: ILogger,
    ) : RingBatchStore(rootDir, capacity, retainedBatches, logger) {

        /**
         * Scans [rootDir] for `*.batch` files (named `seq.batch`) and rebuilds the in-memory ring.
         * Also advances `nextSeq` to `maxSeq + 1` so freshly-written batches never collide with
         * surviving on-disk ones.
         */
        override fun loadBatches() {
            // Only regular files whose name ends in ".batch" and whose prefix parses as an Int are
            // kept, so "7.batch" becomes seq 7 while "7" or "7.tmp" is skipped; loaded batches
            // carry no FramedFile, and a null listFiles result yields an empty list.
            val list =
                rootDir
                    .listFiles()
                    ?.mapNotNull { f ->
                        f.name.removeSuffix(".batch")
                            .toIntOrNull()
                            ?.takeIf { f.isFile && f.name.endsWith(".batch") }
                            ?.let { Batch(it, f, null) }
                    }
                    ?.sortedWith(BatchSeqComparator()) ?: emptyList()

            list.forEach { batches.add(it) }
            // Seqs 3, 5 and 9 give nextSeq 10; with no batches it becomes 0.
            nextSeq = (batches.maxByOrNull { it.seq }?.seq ?: -1) + 1
        }

        override fun openBatch(seq: Int): Batch {
            val file = File(rootDir, "$seq.batch")
            return Batch(seq, file, FramedFile(file))
        }

        override fun deleteBatch(handle: Batch): Boolean {
            val deleted = handle.path.delete()
            // A failed delete still counts as success once the file is absent.
            return deleted || !handle.path.exists()
        }

        override fun openFramedFile(handle: Batch): FramedFile = FramedFile(handle.path)

        /** Orders two [Batch]es by sequence number ascending (oldest first). */
    private class BatchSeqComparator :
            Comparator<Batch> {
            public override fun compare(a: Batch, b: Batch): Int = kotlin.comparisons.compareValues(a.seq, b.seq)
        }
    }
