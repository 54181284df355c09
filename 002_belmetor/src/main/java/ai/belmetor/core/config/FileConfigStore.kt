package ai.belmetor.core.config

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.error
import ai.belmetor.core.sdklogger.warn
import ai.belmetor.core.serialization.JsonStreamWriter
import ai.belmetor.core.storage.AtomicFile
import java.io.File
import java.io.OutputStreamWriter
import java.io.RandomAccessFile
import java.io.StringWriter
import java.io.Writer
import org.json.JSONObject

/**
 * File-backed config store.
 *
 *  - config   : `<dir>/config.json`,      written through [AtomicFile]
 *  - meta     : `<dir>/config.meta.json`, written through [AtomicFile]
 *  - runtime  : `<dir>/runtime.json`,     one open file handle, rewritten in place and truncated
 */
internal class FileConfigStore(
    dir: File,
    private val jsonWriterFactory: (Writer) -> JsonStreamWriter,
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
) : ConfigSource {

    private val configDir: File?
    private val configFile: AtomicFile?
    private val metaFile: AtomicFile?
    private val runtimeFile: File?
    private val runtimeConfig = MutableRuntimeConfig()
    /**
     * Open only between the first clearOverrides and the next closeRuntime; refresh closes it
     * before deleting the file it points at.
     */
    private var runtimeWriter: RandomAccessFile? = null

    init {
        // If the cache dir can't be set up / is not a directory, the IO members
        // stay null and the file methods below do nothing.
        configDir = runCatching {
            // The result of mkdirs is ignored because it is false when the directory already
            // exists; isDirectory decides.
            dir.mkdirs()
            dir.takeIf { it.isDirectory }
                ?: throw IllegalArgumentException("config dir unavailable")
        }.getOrElse { t ->
            logFailure("init", t, priority = 1)
            null
        }
        configFile = configDir?.let { AtomicFile(File(it, FILE_CONFIG)) }
        metaFile = configDir?.let { AtomicFile(File(it, FILE_CONFIG_META)) }
        runtimeFile = configDir?.let { File(it, FILE_RUNTIME) }
    }

    // --- ConfigSource ---------------------------------------------------------

    override fun toJson(): JSONObject? {
        val trace = diagnostics.startTrace(TRACE_CONFIG_LOAD)
        try {
            val raw = runCatching { configFile?.read() }.getOrElse { t ->
                logFailure("load-remote", t, priority = 0)
                null
            } ?: return null
            // Undecodable bytes delete the cache and its meta, so the next load doesn't parse the
            // same file again and the next fetch doesn't revalidate (304) a body that is gone; a
            // failing delete is swallowed.
            return runCatching { JSONObject(String(raw, Charsets.UTF_8)) }.getOrElse { t ->
                warn(logger, LOG_TAG, TAG, "config cache corrupt — discarding")
                logFailure("load-remote", t, priority = 0)
                runCatching { configFile?.delete(); metaFile?.delete() }
                null
            }
        } finally {
            // Runs on every path, including the early null return and a throw from the config
            // parse.
            trace.end()
        }
    }

    override fun loadBytes(rawConfig: ByteArray) {
        // Bytes are stored as given; they are parsed only when toJson runs.
        configFile?.write(rawConfig)
    }

    override fun setStore(meta: ConfigCacheMeta) {
        // getStore reads these same three names back, so renaming one here needs the same change
        // there.
        metaFile?.write { out ->
            val w = jsonWriterFactory(OutputStreamWriter(out, Charsets.UTF_8))
            w.beginObject()
            w.name("ttlMicros").value(meta.ttlMicros)
            w.name("lastFetchedAtMicros").value(meta.lastFetchedAtMicros)
            w.name("etag").value(meta.etag)
            w.endObject()
            w.flush()
        }
    }

    override fun getStore(): ConfigCacheMeta? {
        // Unlike toJson, a read that throws is neither logged nor reported.
        val raw = runCatching { metaFile?.read() }.getOrElse { return null } ?: return null
        return runCatching {
            val json = JSONObject(String(raw, Charsets.UTF_8))
            // Missing numbers default to 0. isNull is true for a missing or JSON-null etag, so
            // neither becomes a string.
            ConfigCacheMeta(
                ttlMicros = json.optLong("ttlMicros", 0L),
                lastFetchedAtMicros = json.optLong("lastFetchedAtMicros", 0L),
                etag = if (json.isNull("etag")) null else json.optString("etag"),
            )
        }.getOrElse { t ->
            warn(logger, LOG_TAG, TAG, "config meta corrupt — treating as absent")
            logFailure("read-meta", t, priority = 0)
            runCatching { metaFile?.delete() }
            null
        }
    }

    override fun refresh() {
        val file = runtimeFile ?: return // no-op without a config dir
        closeRuntime() // release the file handle before removing the file
        runCatching {
            if (file.exists() && !file.delete()) {
                warn(logger, LOG_TAG, TAG, "runtime.json delete returned false")
            }
        }.onFailure { t -> logFailure("purge-runtime", t, priority = 0) }
    }

    // --- runtime config ------------------------------------------------------

    override fun getOverrides(): MutableConfig = runtimeConfig

    override fun clearOverrides() {
        val trace = diagnostics.startTrace(TRACE_CONFIG_PERSIST)
        try {
            val file = runtimeFile ?: return
            // The cast holds because getOverrides always returns runtimeConfig.
            val encoded = encodeRuntime((getOverrides() as MutableRuntimeConfig).snapshot())
            // Lazily open a single writable file handle.
            val raf = runtimeWriter ?: RandomAccessFile(file, "rw").also { runtimeWriter = it }
            // Overwrite from the start, then truncate to the new length.
            raf.seek(0)
            raf.write(encoded)
            // Trims bytes left from a longer earlier write: old 120 bytes, new 80 would leave 40
            // stale bytes after the closing brace and decodeRuntime would fail.
            raf.setLength(encoded.size.toLong())
        } finally {
            trace.end()
        }
    }

    override fun getDefaults(): ConfigReader? {
        // No file gives null, which differs from an empty snapshot.
        val file = runtimeFile?.takeIf { it.exists() } ?: return null
        // A corrupt file yields null instead of throwing.
        val values = runCatching { decodeRuntime(file.readBytes()) }.getOrElse {
            warn(logger, LOG_TAG, TAG, "runtime.json corrupt — returning null")
            return null
        }
        return ConfigSnapshot(values)
    }

    /**
     * Flushes and releases the runtime file handle. Idempotent; failures are
     * reported, not thrown.
     */
    fun closeRuntime() {
        val raf = runtimeWriter ?: return
        // Cleared before closing, so a failed close never leaves a dead handle for clearOverrides
        // to reuse, and a second call returns at once.
        runtimeWriter = null
        runCatching {
            try {
                // Writes file content to the device; false skips forcing metadata.
                raf.channel.force(false)
            } finally {
                raf.close()
            }
        }.onFailure { t -> logFailure("close-runtime", t, priority = 0) }
    }

    // --- internals -----------------------------------------------------------

    /**
     * Decodes `runtime.json`: each key maps to `{"t": type tag, "v": value}`;
     * entries with an unknown type tag are skipped.
     */
    private fun decodeRuntime(bytes: ByteArray): Map<String, Any> {
        val json = JSONObject(String(bytes, Charsets.UTF_8))
        val out = HashMap<String, Any>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // A non-object entry is skipped.
            val entry = json.optJSONObject(key) ?: continue
            // A missing "t" reads as "" and is skipped. A "v" of the wrong type throws, failing
            // the whole decode, so getDefaults returns null.
            val value: Any = when (entry.optString("t")) {
                TYPE_B -> entry.getBoolean("v")
                // Read back as Float so ConfigSnapshot.getFloat matches; a Double would fall
                // through to the default.
                TYPE_F -> entry.getDouble("v").toFloat() as Any
                TYPE_I -> entry.getInt("v")
                TYPE_S -> entry.getString("v")
                else -> continue
            }
            out[key] = value
        }
        return out
    }

    /** Encodes [snapshot] in the `runtime.json` format; values of other types are skipped. */
    private fun encodeRuntime(snapshot: Map<String, Any>): ByteArray {
        val sw = StringWriter()
        val w = jsonWriterFactory(sw)
        w.beginObject()
        for ((k, v) in snapshot) {
            // The tag is picked before anything is written, so a skipped value leaves no partial
            // entry.
            val tag: String = when (v) {
                is Boolean -> TYPE_B
                is Int -> TYPE_I
                is Float -> TYPE_F
                is String -> TYPE_S
                else -> continue // unsupported type: skipped
            }
            w.name(k).beginObject()
            w.name("t").value(tag)
            w.name("v")
            // v matched a type above, so exactly one branch runs and picks the typed overload.
            when (v) {
                is Boolean -> w.value(v)
                is Int -> w.value(v.toLong())
                is Float -> w.value(v.toDouble())
                is String -> w.value(v)
            }
            w.endObject()
        }
        w.endObject()
        w.flush()
        // Example: {"on": true} encodes to {"on":{"t":"b","v":true}}; entries follow HashMap
        // iteration order.
        return sw.toString().toByteArray(Charsets.UTF_8)
    }

    private fun logFailure(operation: String, t: Throwable, priority: Int = 0) {
        error(logger, LOG_TAG, TAG, "$operation failed", t)
        reportException(diagnostics, t, TAG, operation, priority)
    }

    private companion object {
        const val FILE_CONFIG = "config.json"
        const val FILE_CONFIG_META = "config.meta.json"
        const val FILE_RUNTIME = "runtime.json"
        const val LOG_TAG = "LCQ-Core"
        const val TAG = "config"
        const val TRACE_CONFIG_LOAD = "phx-config-load-remote"
        const val TRACE_CONFIG_PERSIST = "phx-config-persist-runtime"
        const val TYPE_B = "b"
        const val TYPE_I = "i"
        const val TYPE_F = "f"
        const val TYPE_S = "s"
    }
}
