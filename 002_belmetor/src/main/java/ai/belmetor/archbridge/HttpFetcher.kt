/*
 * Performs the GET used by the resolution sync and returns the body only when an https URL answers
 * with 200. It returns null otherwise.
 */
package ai.belmetor.archbridge

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL

// HTTPS-only GET; returns the body on HTTP 200, otherwise null.
private fun httpGet(url: URL, headers: Map<String, String>): String? {
    if (url.protocol != "https") return null
    var conn: HttpURLConnection? = null
    return try {
        conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            headers.forEach { (key, value) -> setRequestProperty(key, value) }
            connectTimeout = 15_000
            readTimeout = 15_000
        }
        // A non-200 response disconnects and returns null without reading the stream. Any thrown
        // error is logged at debug level and also gives null.
        if (conn.responseCode != 200) {
            conn.disconnect()
            return null
        }
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        conn.disconnect()
        body
    } catch (e: Throwable) {
        Log.d("Sdk-Arch", "Arch resolution fetch failed", e)
        conn?.disconnect()
        null
    }
}

internal fun httpGetWithHeaders(url: URL, headers: Map<String, String>): String? = httpGet(url, headers)
