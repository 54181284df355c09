package ai.belmetor.library.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Today's date in the device's time zone, as [DATE_PATTERN]. */
object DateProvider {
    const val DATE_PATTERN = "yyyy-MM-dd"

    @JvmStatic
    fun currentDate(): String = SimpleDateFormat(DATE_PATTERN, Locale.US).format(Date())
}
