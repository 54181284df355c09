package ai.belmetor.core.storage

import androidx.annotation.RestrictTo

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * Atomic-replace file helper using the `.new` + rename pattern.
 *
 * Every write goes to `<parent>/<baseFile.name>.new` first, then
 * `tmpFile.renameTo(baseFile)`. The next [read] discards any leftover `.new`
 * sidecar from an interrupted write.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class AtomicFile(
    private val baseFile: File,
) {
    /**
     * Sidecar path used for the in-flight write. Lives next to [baseFile] in the same
     * directory.
     */
    private val tmpFile: File =
        run {
            // parentFile is null for a bare relative name such as "data.bin".
            val parent = baseFile.parentFile
            require(parent != null) {
                "AtomicFile: baseFile must have a parent directory (got ${baseFile.absolutePath})"
            }
            require(parent.exists() && parent.isDirectory) {
                "AtomicFile: parent must exist and be a directory (got ${parent.absolutePath})"
            }
            // readBytes on a directory throws.
            require(!baseFile.isDirectory) {
                "AtomicFile: baseFile must not be an existing directory (got ${baseFile.absolutePath})"
            }
            // The sidecar stays in the same directory, for example "state.json" becomes
            // "state.json.new".
            File(parent, "${baseFile.name}.new")
        }

    /**
     * Reads the current contents of [baseFile] and discards any leftover [tmpFile]
     * sidecar. Returns `null` when [baseFile] does not exist.
     *
     * @throws IOException propagated from [File.readBytes] when the file exists but
     *   cannot be read.
     */
    public fun read(): ByteArray? {
        // Discard any leftover write-in-progress (best-effort cleanup).
        tmpFile.delete()
        // The sidecar is discarded first, so a half-written .new is never promoted; baseFile holds
        // the last completed write.
        return if (baseFile.exists()) baseFile.readBytes() else null
    }

    /**
     * Atomically replaces [baseFile] with new contents.
     *
     * Opens [tmpFile] (truncating if present), invokes [block] with the
     * `FileOutputStream`, flushes, closes, then renames over [baseFile].
     *
     * @param block stream consumer — caller writes the new bytes here. Throwing
     *   out of [block] aborts the rename and leaves [baseFile] unchanged.
     * @throws IOException if [FileOutputStream] cannot be opened or the rename
     *   returns `false`.
     */
    public fun write(block: (OutputStream) -> Unit) {
        // FileOutputStream truncates a leftover sidecar. If block throws, use still closes the
        // stream, and the rename below is skipped.
        FileOutputStream(tmpFile).use { stream ->
            block(stream)
            // Flush before rename so any buffered bytes land on the file we
            // are about to publish.
            stream.flush()
        }
        // Renaming within one directory replaces baseFile in one step, so a reader sees the old or
        // the new contents, never a mix.
        if (!tmpFile.renameTo(baseFile)) {
            throw IOException(
                "AtomicFile: failed to rename ${tmpFile.absolutePath} -> " +
                    "${baseFile.absolutePath}",
            )
        }
    }

    /**
     * Convenience overload that takes the new contents as bytes. Equivalent to
     * `write { it.write(content) }`.
     */
    public fun write(content: ByteArray) {
        write { stream -> stream.write(content) }
    }

    /**
     * Removes [baseFile] and the [tmpFile] sidecar. Both deletions are always
     * attempted; returns `true` only when both succeed.
     */
    public fun delete(): Boolean {
        // The non-short-circuit and runs both deletes; && would skip the sidecar once baseFile is
        // missing. This returns false if either file was already absent.
        return baseFile.delete() and tmpFile.delete()
    }

    /**
     * Returns `true` when [baseFile] currently exists.
     */
    public fun exists(): Boolean = baseFile.exists()
}
