package ai.belmetor.library.coreSDKChecks

import ai.belmetor.library.settings.SettingsManager

/**
 * Coordinates execution of all SDK checks.
 *
 * This class is responsible for running all necessary checks when the SDK starts,
 * including app token, OS version, and SDK version checks. Checkers are created lazily
 * on first use.
 */
internal class SdkChecksCoordinator @JvmOverloads constructor(
    private val settingsManager: SettingsManager? = SettingsManager.getInstance()
) {

    /**
     * Created on the first call to runChecks, not at construction.
     */
    private val appTokenChecker: AppTokenChecker by lazy {
        AppTokenChecker(settingsManager)
    }

    private val osVersionChecker: OsVersionChecker by lazy {
        OsVersionChecker(settingsManager)
    }

    private val sdkVersionChecker: SdkVersionChecker by lazy {
        SdkVersionChecker(settingsManager)
    }

    /**
     * Runs all SDK initialization checks.
     *
     * @param currentOsVersion The current OS version code
     * @param sdkVersion The current SDK version string
     */
    fun runChecks(currentOsVersion: Int, sdkVersion: String) {
        // Checks run in a fixed order: token, then OS version, then SDK version. Each checker gets
        // the same, possibly null, settings manager.
        appTokenChecker.check()
        osVersionChecker.checkOsVersion(currentOsVersion)
        sdkVersionChecker.checkSdkVersion(sdkVersion)
    }
}
