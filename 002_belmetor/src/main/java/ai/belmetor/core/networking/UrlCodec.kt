package ai.belmetor.core.networking

import java.util.Locale

/**
 * CR/LF stripping and percent-encoding of URL components.
 */
public object UrlCodec {
    /**
     * Strip CR and LF only. Use for headers, log fragments and any string where
     * CR/LF would split the line.
     */
    public fun sanitizeHeader(value: String): String = value.removeNewlines()

    /**
     * Percent-encode [value]: it is encoded as UTF-8 and every byte outside the
     * RFC 3986 unreserved set is written as `%` followed by the formatted byte.
     */
    public fun percentEncode(value: String): String = value.encodeUrl()

    private fun String.removeNewlines(): String {
        return this.replace("\r", "").replace("\n", "")
    }

    private fun String.encodeUrl(): String {
        val out = StringBuilder()
        val bytes = this.toByteArray(Charsets.UTF_8)
        for (b in bytes) {
            val code = b.toInt() and 0xFF
            when {
                code.isUnreserved() -> out.append(code.toChar())
                else -> {
                    out.append('%')
                    out.append(String.format(Locale.ROOT, "%02X", code))
                }
            }
        }
        return out.toString()
    }

    /**
     * RFC 3986 unreserved set: `ALPHA / DIGIT / "-" / "." / "_" / "~"`.
     */
    private fun Int.isUnreserved(): Boolean = when (this) {
        in 'A'.code..'Z'.code -> true // ALPHA upper
        in 'a'.code..'z'.code -> true // ALPHA lower
        in '0'.code..'9'.code -> true // DIGIT
        '-'.code, '_'.code, '.'.code, '~'.code -> true // unreserved punct
        else -> false
    }
}
