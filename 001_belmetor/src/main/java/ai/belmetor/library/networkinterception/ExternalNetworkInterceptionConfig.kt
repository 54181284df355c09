package ai.belmetor.library.networkinterception

import ai.belmetor.library.logging.listeners.networklogs.NetworkLogListener

object ExternalNetworkInterceptionConfig {

    /**
     * The app's listener of captured network logs: it may change a log or drop it (null). Runs
     * while the backend allows manual sanitization.
     */
    @JvmField
    @Volatile
    var networkLogListener: NetworkLogListener? = null

    /**
     * Comma-separated list of regex patterns. Any matching URL will be excluded
     * from network capture.
     */
    @JvmField
    var excludedUrlPatternsRaw: String = ""

    /**
     * Computed once, on first read. Changing excludedUrlPatternsRaw after that does not change the
     * patterns in use.
     */
    val excludedUrlPatterns: List<String> by lazy {
        excludedUrlPatternsRaw.split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    private val compiledPatterns: List<Regex> by lazy {
        excludedUrlPatterns.mapNotNull {
            // Patterns that fail to compile are dropped without notice.
            runCatching { Regex(it) }.getOrNull()
        }
    }

    /**
     * Returns true if the given URL matches any externally configured exclusion pattern.
     */
    @JvmStatic
    fun isUrlExcluded(url: String): Boolean {
        if (excludedUrlPatternsRaw.isEmpty()) return false
        // A match anywhere in the URL excludes it, not only a match of the whole string.
        return compiledPatterns.any { it.containsMatchIn(url) }
    }
}
