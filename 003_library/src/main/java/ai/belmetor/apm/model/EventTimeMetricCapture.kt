package ai.belmetor.apm.model

import ai.belmetor.library.util.TimeUtils

/** The moment of an OkHttp event, taken when it is created: wall clock in microseconds and monotonic nanos. */
class EventTimeMetricCapture {
    val timeStampMicro: Long = TimeUtils.currentTimeMillis() * 1000
    val nanoTime: Long = TimeUtils.nanoTime()
}
