package ai.belmetor.library.networkinterception

object ExternalNetworkInterceptionConfig {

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
