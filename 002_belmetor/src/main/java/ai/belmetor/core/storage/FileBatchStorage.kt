/*
 * Stores each batch as a numbered directory under rootDir, holding an optional `entries.bin` body
 * plus standalone cargo files. On startup, loadBatches scans the numbered directories in numeric
 * order, deletes leftover `.tmp` files, counts the cargo files into each batch and into
 * entryCount, and sets nextSeq past the highest sequence. openBatch creates a batch's directory,
 * openFramedFile reopens an existing body, and writeCargo adds cargo files through a
 * temp-then-rename step. forEachCargo lists the same cargo files that loadBatches counted.
 */
package ai.belmetor.core.storage

import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.warn
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * File-backed [RingBatchStore].
 *
 * Each batch maps to the directory `<rootDir>/<seq>/`, whose body lives in `entries.bin` wrapped
 * in a [FramedFile]. Cargo entries written by [writeCargo] are staged as `<name>.<ext>.tmp`,
 * fsynced, and then renamed to `<name>.<ext>`.
 */
internal class FileBatchStorage(
    rootDir: File,
    capacity: Int,
    retainedBatches: Int,
    logger: ILogger
) : RingBatchStore(rootDir, capacity, retainedBatches, logger) {

    companion object {
        private val namePattern = Regex("^[A-Za-z0-9_-]+$")
        /**
         * Extensions allow no dots, so splitting a cargo file name at its last dot recovers the
         * name and extension, e.g. `log_1.json` gives `log_1` and `json`.
         */
        private val extensionPattern = Regex("^[A-Za-z0-9]+$")

        /**
         * The unused dir parameter lets this be passed as a FilenameFilter through `::isTempFile`;
         * it matches any name ending in `.tmp`.
         */
        private fun isTempFile(
            @Suppress("UNUSED_PARAMETER") dir: File,
            name: String
        ): Boolean = name.endsWith(".tmp")
    }

    override fun supportsCargo(): Boolean = true

    private class SequenceComparator : Comparator<Pair<Int, File>> {
        override fun compare(a: Pair<Int, File>, b: Pair<Int, File>): Int = a.first.compareTo(b.first)
    }

    private class BatchFileNameComparator : Comparator<File> {
        override fun compare(a: File, b: File): Int = a.name.compareTo(b.name)
    }

    override fun loadBatches() {
        // Only directories whose names parse as Int become batches, and sorting by the parsed
        // number puts "10" after "9".
        rootDir.listFiles()
            ?.mapNotNull { file -> file.name.toIntOrNull()?.let { seq -> if (file.isDirectory) seq to file else null } }
            ?.sortedWith(SequenceComparator())
            ?.forEach { (seq, batchDir) ->
                // Clean up orphaned .tmp files left behind by interrupted writeCargo() calls.
                batchDir.listFiles(::isTempFile)?.forEach { tmp ->
                    if (!tmp.delete()) {
                        logger.warn("LCQ-Core", "storage", "Failed to delete orphan tmp: ${tmp.absolutePath}")
                    }
                }

                // Temp files were deleted just above, but any that failed to delete are still left
                // out of the count.
                val entriesCount = batchDir.listFiles()
                    ?.count { it.isFile && it.name != "entries.bin" && !it.name.endsWith(".tmp") }
                    ?: 0

                batches.add(Batch(seq = seq, path = batchDir, framedFile = null, cargoCount = entriesCount))
                entryCount += entriesCount
            }

        // With no batches this gives -1 + 1 = 0; with sequences 0 and 3 it gives 4.
        nextSeq = (batches.maxOfOrNull { it.seq } ?: -1) + 1
    }

    override fun openBatch(seq: Int): Batch {
        val batchDir = File(rootDir, seq.toString())
        if (!batchDir.exists() && !batchDir.mkdirs()) {
            throw IOException("Failed to create batch directory: ${batchDir.absolutePath}")
        }

        // If the path already exists as a regular file, mkdirs is skipped, so this check throws
        // IllegalStateException.
        check(batchDir.isDirectory) { "Batch path is not a directory: ${batchDir.absolutePath}" }

        val bodyFile = File(batchDir, "entries.bin")
        return Batch(seq = seq, path = batchDir, framedFile = FramedFile(bodyFile), cargoCount = 0)
    }

    override fun deleteBatch(handle: Batch): Boolean {
        // A partial recursive delete still counts as success once the directory no longer exists.
        val deleted = handle.path.deleteRecursively()
        if (!deleted && handle.path.exists()) {
            return false
        }
        return true
    }

    override fun openFramedFile(handle: Batch): FramedFile? {
        val bodyFile = File(handle.path, "entries.bin")
        // Constructing a FramedFile opens the file in "rw" mode and would create it with an empty
        // header, so an absent body returns null instead.
        if (!bodyFile.exists()) return null
        return FramedFile(bodyFile)
    }

    override fun writeCargo(active: Batch, cargo: StorageEntry): Long {
        require(cargo.name.matches(namePattern)) {
            "Invalid cargo name '${cargo.name}' — must match ${namePattern.pattern}"
        }
        require(cargo.path.matches(extensionPattern)) {
            "Invalid cargo extension '${cargo.path}' — must match ${extensionPattern.pattern}"
        }

        val finalFile = File(active.path, "${cargo.name}.${cargo.path}")
        val tmpFile = File(active.path, "${cargo.name}.${cargo.path}.tmp")

        // The data is synced and measured before the rename, so a visible final name always refers
        // to complete data.
        val bytesWritten = FileOutputStream(tmpFile).use { fos ->
            cargo.serializer(fos)
            fos.fd.sync()  // fsync the tmp file before rename
            tmpFile.length()
        }

        // On failure the temp file stays behind and the counts are not changed; the next
        // loadBatches removes that file.
        if (!tmpFile.renameTo(finalFile)) {
            throw IOException("Failed to rename cargo ${tmpFile.absolutePath} → ${finalFile.absolutePath}")
        }

        // Update cargo count.
        active.cargoCount++
        entryCount++

        return bytesWritten
    }

    override fun forEachCargo(batch: Batch, consume: (name: String, extension: String, file: File) -> Unit) {
        batch.path.listFiles()
            ?.filter { it.isFile && it.name != "entries.bin" && !it.name.endsWith(".tmp") }
            ?.sortedWith(BatchFileNameComparator())
            ?.forEach { file ->
                val lastDot = file.name.lastIndexOf('.')
                // A name with no dot, or whose only dot is its first character, yields the whole
                // name with an empty extension.
                val name = if (lastDot > 0) file.name.substring(0, lastDot) else file.name
                val extension = if (lastDot > 0) file.name.substring(lastDot + 1) else ""
                consume(name, extension, file)
            }
    }
}
