/*
 * Contract for scaling a limit, offered for Long and Int values.
 */
package ai.belmetor.library.util

internal interface LimitConstraintApplier {

    fun applyConstraints(originalLimit: Long): Long
    fun applyConstraints(originalLimit: Int): Int
}
