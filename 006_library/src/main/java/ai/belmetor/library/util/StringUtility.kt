package ai.belmetor.library.util

object StringUtility {
    /** The first [maxLength] characters of [text]. */
    @JvmStatic
    fun trimString(text: String, maxLength: Int): String = text.take(maxLength)

    /**
     * A regex matching [url] literally, with each [placeholder] in it (e.g. ":bug_token") matching
     * one path segment.
     */
    @JvmStatic
    fun getRegexFormatForUrl(url: String, placeholder: String?): String =
        if (placeholder.isNullOrEmpty()) {
            Regex.escape(url)
        } else {
            url.split(placeholder).joinToString("[^/]+") { Regex.escape(it) }
        }
}
