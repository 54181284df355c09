/*
 * Wall-clock milliseconds and the monotonic nanosecond timer, both read from System.
 */
package ai.belmetor.library.util

/** The SDK's clock. */
object TimeUtils {
    @JvmStatic
    fun currentTimeMillis(): Long = System.currentTimeMillis()

    @JvmStatic
    fun nanoTime(): Long = System.nanoTime()
}
