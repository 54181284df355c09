/*
 * Scales a limit by the device trimming percentage. The Int overload widens to Long, scales, and
 * narrows back.
 */
package ai.belmetor.library.util

import ai.belmetor.library.performanceclassification.DevicePerformanceClassHelper

internal class LimitConstraintsApplierImpl(private val devicePerformanceClassHelper: DevicePerformanceClassHelper) :
    LimitConstraintApplier {

    /**
     * toLong drops any fraction. If the percentage is 0.5, a limit of 101 becomes 50.
     */
    private fun applyDevicePerformanceConstraint(originalLimit: Long): Long =
        (devicePerformanceClassHelper.getDeviceTrimmingPercentage() * originalLimit).toLong()

    override fun applyConstraints(originalLimit: Long): Long {
        return applyDevicePerformanceConstraint(originalLimit)
    }

    override fun applyConstraints(originalLimit: Int): Int {
        return applyDevicePerformanceConstraint(originalLimit.toLong()).toInt()
    }
}
