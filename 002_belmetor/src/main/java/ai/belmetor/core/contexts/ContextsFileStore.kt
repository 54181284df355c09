package ai.belmetor.core.contexts

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.debug
import ai.belmetor.core.sdklogger.error
import ai.belmetor.core.serialization.JsonWriterStream
import ai.belmetor.core.storage.AtomicFile
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.OutputStreamWriter

/**
 * File-backed [ContextStore]: a single `contexts.json` in [dir], written
 * through [AtomicFile]. Any read/parse failure yields EMPTY contexts and the
 * next write overwrites the bad file.
 */
class ContextsFileStore(
    dir: File,
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
) : ContextStore {

    /** Null when the dir cannot be prepared → load is always EMPTY, every write a noop. */
    private val file: AtomicFile? = try {
        // mkdirs returns false when the directory already exists, so isDirectory separates
        // "already there" from a real failure.
        if (!dir.mkdirs() && !dir.isDirectory) throw IllegalArgumentException("contexts dir unavailable")
        AtomicFile(File(dir, "contexts.json"))
    } catch (t: Throwable) {
        // With no file, get always returns empty and set and clear do nothing.
        reportFailure("init", t, priority = 1)
        null
    }

    override fun get(): Contexts {
        val trace = diagnostics.startTrace("phx-contexts-load")
        try {
            // This early return still passes through finally, so the trace is always ended.
            val f = file ?: return Contexts.empty()
            val raw: ByteArray? =
                try {
                    f.read()
                } catch (t: Throwable) {
                    // Read IO fault → drop everything; next write overwrites.
                    reportFailure("load-read", t, priority = 1)
                    return Contexts.empty()
                }
            // A null read is treated as "file absent", not as an error.
            if (raw == null) {
                // No file → treat as fresh.
                debug(logger, "LCQ-Core", "contexts", "load: file absent, treating as fresh state")
                return Contexts.empty()
            }
            return try {
                // Malformed blocks inside valid JSON are skipped by fromJson. Only a
                // document-level parse failure reaches the catch.
                Contexts.fromJson(JSONObject(String(raw, Charsets.UTF_8)), logger, diagnostics)
            } catch (t: Throwable) {
                // Unparseable file: record it; the next write overwrites it.
                error(logger, "LCQ-Core", "contexts", "load.parse failed")
                // Only the exception's class name goes into the report; the caught throwable
                // itself is not passed on.
                reportException(
                    diagnostics,
                    IllegalStateException("contexts.json parse failed: ${t.javaClass.simpleName}"),
                    "contexts",
                    "load-parse",
                    priority = 1,
                )
                Contexts.empty()
            }
        } finally {
            trace.end()
        }
    }

    override fun set(contexts: Contexts) {
        val trace = diagnostics.startTrace("phx-contexts-persist")
        try {
            val f = file ?: return
            // Write faults are not caught here. They propagate to the caller after the trace ends.
            f.write { out ->
                val writer = JsonWriterStream(OutputStreamWriter(out, Charsets.UTF_8))
                contexts.serialize(writer)
                // Flush before the block returns so buffered characters reach out. The writer is
                // not closed here.
                writer.flush()
            }
        } finally {
            trace.end()
        }
    }

    /** Delete the file. No-op when absent. Throws on a real delete fault. */
    @Throws(IOException::class)
    override fun clear() {
        val f = file ?: return
        // The delete result is ignored; the exists() check below decides success.
        f.delete()
        // A successful delete or an already-absent file both leave nothing → success.
        // Only a live file that survives deletion is a genuine failure.
        if (f.exists()) throw IOException("contexts file present after delete")
    }

    private fun reportFailure(site: String, t: Throwable, priority: Int) {
        error(logger, "LCQ-Core", "contexts", "$site failed", t)
        reportException(diagnostics, t, "contexts", site, priority)
    }

    private companion object
}
