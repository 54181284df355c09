package ai.belmetor.library.model

import ai.belmetor.library.util.TimeUtils

/** The moment of an event, taken at construction: wall clock (ms) and monotonic clock (ns). */
open class TimeCapture {
    val timeStampMillis: Long = TimeUtils.currentTimeMillis()
    val nanoTime: Long = TimeUtils.nanoTime()
}
