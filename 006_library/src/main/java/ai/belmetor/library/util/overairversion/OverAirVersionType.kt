/*
 * Integer codes for over-air types; handlers persist them as the stored type.
 */
package ai.belmetor.library.util.overairversion

internal object OverAirVersionType {
    @JvmField
    val CODE_PUSH = 0

    @JvmField
    val EXPO = 1
}
