/*
 * Lets an action through at most once per cool-down period, measured from the last accepted call.
 */
package ai.belmetor.library.util

internal class CoolDownThrottle(private val coolDownPeriodMillis: Long) {
    private var lastInvocationTimeStampMillis: Long = 0

    /**
     * The gap must be strictly greater. With a 1000 ms period and last 5000, a call at 6000 is
     * rejected and one at 6001 passes.
     */
    private fun isTimeStampValid(timeStampMillis: Long): Boolean =
        (timeStampMillis - lastInvocationTimeStampMillis) > coolDownPeriodMillis

    fun validateCoolDownPeriodHasPassed(): Boolean {
        val currentTimeStampMillis = TimeUtils.currentTimeMillis()
        return if (isTimeStampValid(currentTimeStampMillis)) {
            // Only accepted calls move the timestamp, so rejected calls never extend the
            // cool-down.
            lastInvocationTimeStampMillis = currentTimeStampMillis
            true
        } else {
            false
        }
    }

    inline fun <T> invoke(
        invocation: () -> T?,
        onCoolDown: () -> Unit = {},
    ): T? =
        if (validateCoolDownPeriodHasPassed()) {
            invocation()
        } else {
            onCoolDown()
            null
        }
}
