/*
 * Stores each session as its own JSON file in dir, plus one text file that holds a single decimal
 * long. add creates the directory and evicts the session that started earliest once the count
 * reaches cap. It then writes the new file atomically through AtomicFile and the injected JSON
 * writer; update rewrites only a file that already exists. readSession turns unreadable files into
 * null, so getAll skips them. Failures are logged and reported to diagnostics, never thrown.
 */
package ai.belmetor.core.session

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.debug
import ai.belmetor.core.sdklogger.error
import ai.belmetor.core.sdklogger.warn
import ai.belmetor.core.serialization.JsonStreamWriter
import ai.belmetor.core.storage.AtomicFile
import java.io.File
import java.io.FileFilter
import java.io.Writer

/**
 * File-backed [SessionStore]: one JSON file per session plus a plain-text
 * `session_last_fg` record for [getTotalSize].
 */
class FileSessionStore(
    private val dir: File,
    private val cap: Int,
    private val diagnostics: DiagnosticsRecorder,
    private val logger: ILogger,
    private val jsonWriterFactory: (Writer) -> JsonStreamWriter,
) : SessionStore {

    companion object {
        /**
         * Only session-*.json names count toward the cap and eviction, so the text file is never
         * evicted.
         */
        private fun isSessionFile(f: File) = f.name.startsWith("session-") && f.name.endsWith(".json")
    }

    private fun ensureDirectory() {
        if (!dir.exists()) dir.mkdirs()
    }

    private fun sessionFile(sessionId: String) = File(dir, "session-$sessionId.json")

    private fun lastForegroundFile() = File(dir, "session_last_fg")

    private fun writeSession(session: Session) {
        val file = sessionFile(session.context.sessionId.hex)
        // Returns silently when the directory is missing, because only add and setLimit create it.
        if (!dir.exists()) return
        try {
            AtomicFile(file).write { os ->
                val writer = jsonWriterFactory(os.writer(Charsets.UTF_8))
                session.serialize(writer)
                writer.flush()
            }
        } catch (e: Exception) {
            error(logger, "LCQ-Core", "session", "write failed for ${session.context.sessionId.hex}", e)
            diagnostics.reportException(e, "session", "write")
        }
    }

    private fun deleteOrLog(file: File) {
        val deleted = file.delete()
        if (!deleted) {
            debug(logger, "LCQ-Core", "session", "delete returned false for ${file.name}")
        }
    }

    private fun readSession(file: File): Session? {
        return try {
            // A null read returns null, the same as a corrupt file, so callers treat both as
            // absent.
            val bytes = AtomicFile(file).read() ?: return null
            Session.fromBytes(bytes)
        } catch (e: Exception) {
            error(logger, "LCQ-Core", "session", "corrupt or unreadable session file ${file.name} — skipping", e)
            diagnostics.reportException(e, "session", "read", 1)
            null
        }
    }

    /**
     * Once [existingFiles] has reached [currentCap], deletes the file whose
     * session started earliest; unreadable files are treated as newest.
     */
    private fun evictOldest(existingFiles: Array<File>, currentCap: Int) {
        // Removes at most one file per call, so with cap 3 and 5 files present the count drops
        // only to 4 before the new write.
        if (existingFiles.size < currentCap) return

        // Reads every candidate. An unreadable file scores Long.MAX_VALUE, so it loses to any
        // readable one: with starts 5, 9 and one corrupt file, the file started at 5 is deleted.
        val oldest = existingFiles.minByOrNull { readSession(it)?.startMicros ?: Long.MAX_VALUE }
        if (oldest != null) {
            deleteOrLog(oldest)
            diagnostics.logEvent("session_dropped")
            warn(logger, "LCQ-Core", "session", "session-file cap ($currentCap) exceeded — evicted ${oldest.name}")
        }
    }

    override fun add(snapshot: Session) {
        ensureDirectory()
        val files = dir.listFiles(FileFilter { f -> isSessionFile(f) }) ?: emptyArray()
        // A negative cap counts as 0; with no files the minimum is null and nothing is deleted.
        evictOldest(files, cap.coerceAtLeast(0))
        writeSession(snapshot)
    }

    override fun update(snapshot: Session) {
        if (!sessionFile(snapshot.context.sessionId.hex).exists()) return // nothing to mutate
        writeSession(snapshot)
    }

    override fun getAll(): List<Session> {
        // A missing directory makes listFiles return null, which gives an empty list; results are
        // ordered oldest start first.
        val files = dir.listFiles(FileFilter { f -> f.name.startsWith("session-") && f.name.endsWith(".json") }) ?: return emptyList()
        return files.mapNotNull { file -> readSession(file) }.sortedBy { it.startMicros }
    }

    override fun remove(sessionId: String) {
        // Removing an unknown id only logs at debug level.
        deleteOrLog(sessionFile(sessionId))
    }

    override fun getTotalSize(): Long {
        return try {
            // Returns -1 when the file is absent or its text isn't a decimal long; trim allows
            // trailing whitespace.
            val bytes = AtomicFile(lastForegroundFile()).read() ?: return -1L
            String(bytes, Charsets.UTF_8).trim().toLong()
        } catch (t: Throwable) {
            -1L
        }
    }

    override fun setLimit(micros: Long) {
        ensureDirectory()
        try {
            // Writes micros as plain decimal text, the format getTotalSize parses back.
            AtomicFile(lastForegroundFile()).write { os ->
                os.write(micros.toString().toByteArray(Charsets.UTF_8))
            }
        } catch (e: Exception) {
            error(logger, "LCQ-Core", "session", "failed to persist last_fg", e)
            diagnostics.reportException(e, "session", "write-last-fg")
        }
    }
}
