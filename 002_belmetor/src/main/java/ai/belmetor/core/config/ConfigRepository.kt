package ai.belmetor.core.config

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.platform.Clock
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.debug
import ai.belmetor.core.sdklogger.error
import ai.belmetor.core.sdklogger.info
import ai.belmetor.core.sdklogger.warn
import ai.belmetor.core.threading.Dispatcher
import java.io.IOException
import org.json.JSONObject

/**
 * Repository that owns config lifecycle. Composes:
 *  - a [ConfigSource] (storage),
 *  - a [ConfigFactory] (network producer),
 *  - a [ConfigListener] (result distributor),
 *  - a [Clock] (TTL evaluation + microTime stamping),
 *  - two [Dispatcher] lanes (serialized [refresh] jobs and
 *    runtime-override persistence),
 *  - an [ILogger] and a [DiagnosticsRecorder].
 */
internal class ConfigRepository(
    private val store: ConfigSource,
    private val fetcher: ConfigFactory,
    private val sink: ConfigListener,
    private val clock: Clock,
    private val fetchLane: Dispatcher,
    private val runtimeIo: Dispatcher,
    private val logger: ILogger,
    diagnostics: DiagnosticsRecorder,
) : RuntimeConfigController {
    private val diagnostics: DiagnosticsRecorder = diagnostics

    // In-memory copy of meta so TTL decisions don't have to round-trip.
    private var cachedMeta: ConfigCacheMeta? = null

    override val configStore: ColdStartConfig
        get() {
            // The store is read on every access; nothing here is cached. A null json still yields
            // a config built from overrides or defaults.
            val json = store.toJson()
            if (json != null) {
                info(logger, LCQ_CORE_TAG, "config", "config resolved from cache")
            }
            // `postmortem` pairs the cached remote config with the
            // persisted defaults instead of the live overrides.
            val defaults = store.defaults ?: ConfigSnapshot(mapOf())
            return ColdStartConfig(
                live = ResolvedConfig(json, store.overrides),
                postmortem = ResolvedConfig(json, defaults),
            )
        }

    override fun apply() {
        store.refresh()
    }

    // ===========================================================
    //  refresh + response handling
    // ===========================================================
    override fun reload() {
        // Refreshes are serialized on the fetch lane. The job itself
        // additionally skips if the cache is still fresh at execution
        // time.
        fetchLane.execute { refresh() }
    }

    /**
     * Fetches the config from the backend unless the cached copy is
     * still within its TTL.
     */
    fun refresh() {
        val trace = diagnostics.startTrace("phx-config-refresh")
        try {
            // Meta is loaded once. If the store returns null, it is retried on each refresh until
            // a fetch stores meta.
            if (cachedMeta == null) {
                cachedMeta = store.store
            }
            // Skip the fetch while the cached config is still within
            // its TTL window.
            val meta = cachedMeta
            // With no meta, the fetch always runs and is passed null.
            if (meta != null && isFresh(meta)) {
                return
            }
            when (val result = fetcher.create(meta)) {
                is FetchResult.Modified -> handleResponse(result)
                FetchResult.NotModified -> handleNotModified(meta)
                // On failure cachedMeta stays as it was, so the next refresh retries once the TTL
                // has expired.
                FetchResult.Failed -> Unit
            }
        } finally {
            // The trace is ended on every path, including the early fresh-cache return and thrown
            // exceptions.
            trace.end()
        }
    }

    private fun handleResponse(m: FetchResult.Modified) {
        val json = parseBody(m.rawConfig)
        if (json == null) {
            warn(logger, LCQ_CORE_TAG, "config", "BE 200 body unparseable — keeping prior config")
            return
        }
        // A body without "ttl" gives 0, so the next refresh only skips if the clock has not moved
        // since the fetch.
        val ttlMicros = json.optLong("ttl", 0L)
        val meta = ConfigCacheMeta(
            ttlMicros = ttlMicros,
            lastFetchedAtMicros = clock.microTime,
            etag = m.etag,
        )
        // Only IOException is contained here. Any other throwable escapes refresh, and the trace
        // is still ended by finally.
        try {
            store.loadBytes(m.rawConfig)
            store.setStore(meta)
            cachedMeta = meta
        } catch (ioe: IOException) {
            // Can't distribute a config we couldn't persist.
            // Skip the sink call (and KEEP the old `cachedMeta`), but
            // report it.
            warn(logger, LCQ_CORE_TAG, "config", "config persist failed — skipping distribute this cycle")
            diagnostics.reportException(ioe, CAT, "persist", 0)
            return
        }
        // The remote config is paired with the live overrides, not the persisted defaults.
        distribute(ResolvedConfig(json, store.overrides))
    }

    private fun handleNotModified(prev: ConfigCacheMeta?) {
        if (prev == null || prev.etag == null) {
            // BE returned 304 but we have no etag to begin with. Skip
            // — the next trigger's refresh will do a normal re-fetch.
            warn(logger, LCQ_CORE_TAG, "config", "304 with no cached etag — re-fetch next trigger")
            return
        }
        // Bump the fetch time; a failed meta persist is only logged.
        val bumped = prev.copy(lastFetchedAtMicros = clock.microTime)
        try {
            store.setStore(bumped)
        } catch (_: Throwable) {
            warn(logger, LCQ_CORE_TAG, "config", "meta persist failed")
        }
        // The in-memory fetch time moves forward even when persisting failed, so TTL checks in
        // this process use the new time.
        cachedMeta = bumped
    }

    // ===========================================================
    //  RuntimeConfigController
    // ===========================================================
    override fun setRuntime(
        key: String,
        value: Boolean,
    ) = mutateRuntime(key, value)

    override fun setRuntime(
        key: String,
        value: Int,
    ) = mutateRuntime(key, value)

    override fun setRuntime(
        key: String,
        value: Float,
    ) = mutateRuntime(key, value)

    override fun setRuntime(
        key: String,
        value: String,
    ) = mutateRuntime(key, value)

    /**
     * Applies the override in memory and distributes it synchronously,
     * then posts the persist to `runtimeIo`. Reads after this method
     * observe the new value immediately even though the persist is
     * still pending. A throwing sink does not stop the persist, since
     * [distribute] contains its own failures.
     */
    private fun mutateRuntime(
        key: String,
        value: Any,
    ) {
        store.overrides.put(key, value)
        debug(logger, LCQ_CORE_TAG, "config", "runtime key mutated: $key")
        // This bundle carries no remote json, only the overrides.
        distribute(ResolvedConfig(null, store.overrides))
        runtimeIo.execute {
            try {
                store.clearOverrides()
            } catch (t: Throwable) {
                diagnostics.reportException(t, "config", "persist-runtime", 0)
            }
        }
    }

    private fun distribute(bundle: ResolvedConfig) {
        debug(logger, LCQ_CORE_TAG, "config", "distributing config (hasRemoteConfig=" + bundle.hasRemoteConfig() + ")")
        try {
            sink.onConfigResolved(bundle)
        } catch (t: Throwable) {
            error(logger, LCQ_CORE_TAG, "config", "config dispatch failed", t)
            diagnostics.reportException(t, CAT, "sink", 0)
        }
    }

    private fun isFresh(m: ConfigCacheMeta): Boolean {
        // Example: lastFetched 1_000_000, now 250_000_000, ttl 300_000_000 gives a delta of
        // 249_000_000, which is fresh. The bound is inclusive, and a clock reading earlier than
        // lastFetched also counts as fresh.
        val delta = clock.microTime - m.lastFetchedAtMicros
        return delta <= m.ttlMicros
    }

    private fun parseBody(bytes: ByteArray): JSONObject? {
        return try {
            // Any parse failure gives null, including a body whose top level is not a JSON object.
            JSONObject(String(bytes, Charsets.UTF_8))
        } catch (_: Throwable) {
            null
        }
    }

    private companion object {
        private const val LCQ_CORE_TAG = "LCQ-Core"
        private const val CAT = "config"
    }
}
