@file:JvmName("TimeConversions")

package ai.belmetor.core.platform

/** Nanoseconds to microseconds, as [TimeUnits.nanosToMicros]. */
fun Long.nanosToMicros(): Long = TimeUnits.nanosToMicros(this)

/** Nanoseconds to microseconds, as [TimeUnits.nanosToMicros]. */
@JvmName("nanosToMicrosOf")
fun nanosToMicros(nanos: Long): Long = TimeUnits.nanosToMicros(nanos)
