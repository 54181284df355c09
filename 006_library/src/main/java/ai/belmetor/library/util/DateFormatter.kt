/*
 * Parses a yyyy-MM-dd date and prints it with another pattern, both in the US locale; an
 * unparseable date throws ParseException.
 */
package ai.belmetor.library.util

import java.text.SimpleDateFormat
import java.util.Locale

/** Re-formats a [DateProvider] date with another pattern. */
object DateFormatter {
    @JvmStatic
    fun format(date: String, pattern: String): String {
        val parsed = SimpleDateFormat(DateProvider.DATE_PATTERN, Locale.US).parse(date)
        return SimpleDateFormat(pattern, Locale.US).format(parsed!!)
    }
}
