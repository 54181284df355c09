/*
 * Reads the device's SDK level, device name and manufacturer from android.os.Build, and checks for
 * API 34 or higher.
 */
package ai.belmetor.library

import android.os.Build

internal object BuildFieldsProvider {
    fun provideBuildVersion(): Int = Build.VERSION.SDK_INT

    fun provideBuildDevice(): String? = Build.DEVICE

    fun provideBuildManufacturer(): String = Build.MANUFACTURER

    fun isAtleastVersion34OrAbove(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
}
