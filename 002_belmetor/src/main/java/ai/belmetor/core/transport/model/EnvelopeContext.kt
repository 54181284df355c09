/*
 * Builds the header context block for an envelope and strips control characters from its strings.
 * create is the path that sanitizes every field; the data class constructor does not, so values
 * passed to it directly keep their raw characters. An appVariant that is null, or empty after
 * sanitizing, is stored as null.
 */
package ai.belmetor.core.transport.model

/**
 * The header context block attached to an [Envelope]. Values are sanitized by [create].
 */
internal data class EnvelopeContext(
    val appToken: String,
    val sdkVersion: String,
    val appVersion: String,
    val os: String,
    val osVersion: String,
    val rawSessionId: String,
    val launchId: String,
    val appVariant: String?,
) {
    companion object {
        /**
         * Strips control characters from [raw].
         */
        @Suppress("CyclomaticComplexMethod", "NestedBlockDepth")
        internal fun sanitize(raw: String): String {
            // The output is never longer than the input, so a buffer of raw.length is enough.
            // written counts the slots filled so far.
            val buf = CharArray(raw.length)
            var written = 0
            for (i in raw.indices) {
                val c = raw[i]
                // Controls span U+0000..U+001F plus U+007F (DEL).
                val isControl = c < '\u0020' || c == '\u007F'
                if (!isControl) {
                    buf[written++] = c
                }
            }
            // Only the first written chars are kept. For example, "a<TAB>b" fills 'a' and 'b' and
            // returns "ab".
            return buf.concatToString(0, written)
        }

        internal fun create(
            appToken: String,
            sdkVersion: String,
            appVersion: String,
            os: String,
            osVersion: String,
            rawSessionId: String,
            launchId: String,
            appVariant: String?,
        ): EnvelopeContext =
            EnvelopeContext(
                appToken = sanitize(appToken),
                sdkVersion = sanitize(sdkVersion),
                appVersion = sanitize(appVersion),
                os = sanitize(os),
                osVersion = sanitize(osVersion),
                rawSessionId = sanitize(rawSessionId),
                launchId = sanitize(launchId),
                // Empty collapses to null.
                appVariant = appVariant?.let { sanitize(it) }?.takeIf { it.isNotEmpty() },
            )
    }
}
