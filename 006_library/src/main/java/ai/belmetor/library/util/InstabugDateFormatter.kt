package ai.belmetor.library.util

object InstabugDateFormatter {
    /** Milliseconds since the epoch (UTC). */
    @JvmStatic
    fun getCurrentUTCTimeStampInMiliSeconds(): Long = TimeUtils.currentTimeMillis()
}
