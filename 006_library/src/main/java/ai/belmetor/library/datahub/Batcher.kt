package ai.belmetor.library.datahub

import ai.belmetor.library.internal.filestore.Directory
import ai.belmetor.library.internal.filestore.FileOperation

/** Decides which batch file of a store's directory the next log goes to. */
interface Batcher {
    /** Operations to run on the store directory before the next log is written. */
    fun batchingOps(): List<FileOperation<Directory, Unit>>

    fun onBatchingOpsExecuted()

    fun currentBatchName(): String

    fun onLogWritten()

    /** Forgets the batches, after the store directory was emptied or deleted. */
    fun reset()
}
