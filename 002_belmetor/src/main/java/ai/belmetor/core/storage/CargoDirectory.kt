package ai.belmetor.core.storage

import java.io.File
import java.io.IOException

/**
 * Directory of standalone cargo files.
 *
 * On construction the directory is created if missing, leftover `.tmp` files are deleted,
 * and the remaining files are counted and their sizes summed.
 *
 * ### Structure
 * ```
 * {dirPath}/
 *   {name}.{extension}
 * ```
 *
 * **Important:** Cargo files are NOT part of any framed body. They are standalone files in the
 * directory.
 */
class CargoDirectory(
    private val dir: File
) {
    // =========================================================================
    // State Tracking
    // =========================================================================

    /**
     * Current number of cargo files in the directory.
     * Set on construction and reset by [clear].
     */
    var fileCount: Int = 0
        private set

    /**
     * Total bytes consumed by all cargo files.
     * Set on construction and reset by [clear].
     */
    var totalBytes: Long = 0
        private set

    init {
        // A path with no parent, such as a filesystem root, is rejected. Only dir itself is ever
        // created, never its parent.
        val parent = dir.parentFile
            ?: throw IllegalArgumentException("CargoDirectory: dir must have a parent directory (got ${dir.absolutePath})")
        require(parent.exists() && parent.isDirectory) {
            "CargoDirectory: parent must exist and be a directory (got ${parent.absolutePath})"
        }
        require(!dir.isFile) {
            "CargoDirectory: dir must not resolve to a regular file (got ${dir.absolutePath})"
        }
        if (!dir.exists()) {
            if (!dir.mkdirs()) throw IOException("CargoDirectory: failed to create directory ${dir.absolutePath}")
        }
        // Clean up orphaned tmp files from previous crashes.
        dir.listFiles()?.forEach { f ->
            if (isTempCargoName(f.name)) f.delete()
        }
        // Load existing stats.
        val files = dir.listFiles { _, n -> !isTempCargoName(n) } ?: emptyArray()
        // Subdirectories are excluded, so both counters cover regular files only.
        val actualFiles = files.filter { it.isFile }
        fileCount = actualFiles.size
        totalBytes = actualFiles.sumOf { it.length() }
    }

    /**
     * Returns true for a name of the form `{name}.{extension}.tmp`: the first dot is not at the
     * start, a later dot follows it, and the name ends in `.tmp`.
     */
    private fun isTempCargoName(fileName: String): Boolean {
        // Example: "log.txt.tmp" has firstDot 3 and lastDot 7, so it matches. ".a.tmp" has
        // firstDot 0, so it does not.
        val firstDot = fileName.indexOf('.')
        val lastDot = fileName.lastIndexOf('.')
        return firstDot > 0 && lastDot > firstDot && fileName.endsWith(".tmp")
    }

    // =========================================================================
    // Public API
    // =========================================================================

    /** Returns true if the directory exists, is a directory and is readable. */
    fun isUsable(): Boolean = dir.exists() && dir.isDirectory && dir.canRead()


    /**
     * Iterates all complete cargo files in sorted filename order.
     * Temp files (`.tmp`) from in-flight writes are skipped.
     *
     * @throws java.io.IOException if the directory cannot be listed
     */
    fun forEachCargo(consume: (name: String, extension: String, file: File) -> Unit) {
        // Unlike the constructor, a listing failure here throws instead of being treated as empty.
        val files = dir.listFiles { _, n -> !isTempCargoName(n) }
            ?: throw IOException("CargoDirectory: failed to list ${dir.absolutePath}")
        val sortedFiles = files.filter { it.isFile }.sortedBy { it.name }
        sortedFiles.forEach { file ->
            val dotPos = file.name.lastIndexOf('.')
            val name = if (dotPos > 0) file.name.substring(0, dotPos) else file.name
            val extension = if (dotPos > 0) file.name.substring(dotPos + 1) else ""
            consume(name, extension, file)
        }
    }

    /**
     * Deletes all cargo files in the directory and resets state.
     *
     * Deletes all files but does NOT remove the directory itself — the [CargoDirectory]
     * instance remains valid for reuse. Returns false if the directory could not be listed
     * or a file could not be deleted.
     */
    fun clear(): Boolean {
        val files = dir.listFiles() ?: return false
        var failed = false
        files.forEach { file ->
            if (!file.delete()) {
                // A file that vanished before the delete counts as removed. Only a file still
                // present marks failure.
                if (file.exists()) failed = true
            }
        }
        // Counters are zeroed even when some deletion failed.
        fileCount = 0
        totalBytes = 0L
        return !failed
    }

}
