package ai.belmetor.core.session

import java.util.Locale
import java.util.Random

/**
 * Carries the session identifier as a 24-character lowercase hex
 * string: the start time in microseconds (16 digits) followed by 8 random digits.
 *
 * Construction is hidden behind `create()` / `parseOrNull()`.
 */
@JvmInline
value class SessionIds private constructor(
    val hex: String,
) {
    override fun toString(): String = "SessionId(hex=$hex)"

    companion object SessionIdFactory {
        private val random = Random()

        private val idPattern = "[0-9a-f]{24}".toRegex()

        fun create(startMicros: Long): SessionIds {
            // nextInt can be negative. Masking to the low 32 bits keeps the suffix at 8 hex
            // digits, so -1 becomes ffffffff.
            val suffix = random.nextInt().toLong() and 0xFFFFFFFFL // to treat as unsigned
            // %016x zero-pads the start time to 16 digits, which gives the fixed 24-character id.
            return SessionIds(String.format(Locale.ROOT, "%016x%08x", startMicros, suffix))
        }

        /**
         * Only exactly 24 lowercase hex characters are accepted. Uppercase or any other length
         * returns null.
         */
        fun parseOrNull(value: String): SessionIds? =
            if (value.matches(idPattern)) {
                SessionIds(value)
            } else {
                null
            }
    }
}
