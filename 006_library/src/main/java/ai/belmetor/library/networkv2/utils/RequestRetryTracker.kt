/*
 * Tracks retries for bug-report upload URLs and derives an exponential backoff from them. Counters
 * are per URL pattern, so all requests matching one pattern share a count; untracked requests
 * never retry.
 */
package ai.belmetor.library.networkv2.utils

import ai.belmetor.library.networkv2.request.Constants
import ai.belmetor.library.networkv2.request.Request
import ai.belmetor.library.util.StringUtility
import kotlin.math.E
import kotlin.math.pow

object RequestRetryTracker {
    private val retryCounts: MutableMap<String, Int> = mutableMapOf(
        StringUtility.getRegexFormatForUrl("${Constants.BASE_URL}/bugs", null) to 0,
        StringUtility.getRegexFormatForUrl("${Constants.BASE_URL}/bugs/:bug_token/state_logs", ":bug_token") to 0,
        StringUtility.getRegexFormatForUrl("${Constants.BASE_URL}/bugs/:bug_token/attachments", ":bug_token") to 0
    )

    @JvmStatic
    fun shouldRetry(request: Request): Boolean {
        // Counts 0 to 5 allow a retry, so a pattern gets at most six before this turns false.
        return isTrackedRequest(request) && getRetryCount(request) < 6
    }

    @JvmStatic
    fun incrementRetryCount(request: Request) {
        val pattern = findTrackedPattern(request)
        if (pattern != null) {
            // getValue cannot throw here since the pattern came from the map's keys.
            retryCounts[pattern] = retryCounts.getValue(pattern) + 1
        }
    }

    @JvmStatic
    fun resetRetryCount(request: Request) {
        val pattern = findTrackedPattern(request)
        if (pattern != null) {
            retryCounts[pattern] = 0
        }
    }

    @JvmStatic
    fun getBackoffDelay(request: Request): Long {
        // e^(count+1) truncated to Long: count 0 gives 2, 1 gives 7, 5 gives 403.
        return E.pow((getRetryCount(request) + 1).toDouble()).toLong()
    }

    fun isTrackedRequest(request: Request): Boolean {
        return findTrackedPattern(request) != null
    }

    fun findTrackedPattern(request: Request): String? {
        val requestUrl = request.requestUrl
        // The first key whose regex matches the whole URL wins; a null return makes increment and
        // reset do nothing.
        return retryCounts.keys.firstOrNull { pattern ->
            pattern.toRegex().matches(requestUrl)
        }
    }

    fun getRetryCount(request: Request): Int {
        val pattern = findTrackedPattern(request)
        return pattern?.let { retryCounts.getValue(it) } ?: 0
    }
}
