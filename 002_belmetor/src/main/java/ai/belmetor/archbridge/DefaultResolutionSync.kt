/*
 * Fetches a probability over HTTP and turns it into the presence or absence of a marker file,
 * which ArchResolver checks. sync logs and swallows any failure of refresh, which skips work
 * within three minutes of the last applied result, then builds the URL, fetches, parses the
 * enabled field and records the time before deciding. A value of 0 or below removes the marker, 1
 * or above creates it, and anything in between is compared against a coin stored per install, so
 * the same install keeps its answer across syncs.
 */
package ai.belmetor.archbridge

import android.util.Log
import java.io.File
import java.net.URL
import java.net.URLEncoder
import java.util.Random
import org.json.JSONObject

/**
 * HTTP implementation of [ResolutionSync] — fetches the phoenix_enabled probability, decides
 * against a persisted per-install coin, and creates or removes `phoenix.arch` so
 * [ArchResolver] can resolve synchronously.
 */
internal class DefaultResolutionSync(
    private val baseUrl: String,
    private val appToken: String,
    private val sdkVersion: String,
    private val os: String,
    private val markerFile: File,
    private val coinFile: File,
    private val random: Random = Random(),
    private val httpGet: (URL, Map<String, String>) -> String? = ::httpGetWithHeaders,
    private val now: () -> Long = { System.nanoTime() / 1_000_000L },
) : ResolutionSync {

    // Time of the last applied sync, as reported by [now].
    @Volatile private var lastSyncMillis: Long? = null

    override fun sync() {
        try {
            refresh()
        } catch (e: Throwable) {
            Log.w("Sdk-Arch", "Arch resolution sync failed", e)
        }
    }

    /** Rate-limited fetch-and-apply. */
    fun refresh() {
        val last = lastSyncMillis
        // The default now() is based on System.nanoTime, so wall-clock changes do not move the
        // gate. For example, last = 1_000 and now = 150_000 gives 149_000, which is below 180_000,
        // so refresh returns.
        if (last != null && now() - last < MIN_SYNC_INTERVAL_MS) return

        val url = buildEnabledUrl() ?: return
        val body = httpGet(url, buildHeaders()) ?: return
        val p = parseEnabled(body) ?: return
        // The time is set only after a parsed answer, so a failed URL, fetch or parse leaves the
        // gate open for the next call.
        lastSyncMillis = now()
        if (shouldEnable(p)) createMarker() else deleteMarker()
    }

    private fun buildEnabledUrl(): URL? = try {
        val token = URLEncoder.encode(appToken, "UTF-8")
        URL("$baseUrl/api/sdk/v4/phoenix_enabled?application_token=$token")
    } catch (e: Throwable) {
        null
    }

    private fun buildHeaders(): Map<String, String> = mapOf(
        "IBG-SDK-VERSION" to sdkVersion,
        "IBG-OS" to os,
    )

    private fun parseEnabled(body: String): Double? = try {
        JSONObject(body).getDouble("enabled")
    } catch (e: Throwable) {
        null
    }

    private fun shouldEnable(p: Double): Boolean {
        if (p <= 0.0) return false
        if (p >= 1.0) return true
        // For example, p = 0.3 with a stored coin of 0.25 enables, and a coin of 0.4 disables.
        return loadOrCreateCoin() < p
    }

    private fun loadOrCreateCoin(): Double {
        val stored = try {
            if (coinFile.exists()) coinFile.readText().trim().toDouble() else null
        } catch (e: Throwable) {
            null
        }
        // A missing, unreadable or out-of-range coin is replaced by a fresh draw in [0, 1).
        if (stored != null && stored in 0.0..1.0) return stored
        val coin = random.nextDouble()
        try {
            coinFile.parentFile?.mkdirs()
            coinFile.writeText(coin.toString())
        } catch (_: Throwable) {
            // best-effort persist
        }
        return coin
    }

    private fun createMarker() {
        if (markerFile.exists()) return
        markerFile.parentFile?.mkdirs()
        try {
            markerFile.createNewFile()
        } catch (_: Throwable) {
            // best-effort
        }
    }

    private fun deleteMarker() {
        if (markerFile.exists()) {
            try {
                markerFile.delete()
            } catch (_: Throwable) {
                // best-effort
            }
        }
    }

    private companion object {
        // Minimum interval between two applied syncs (3 minutes).
        private const val MIN_SYNC_INTERVAL_MS = 3 * 60_000L
    }
}
