/*
 * Exposes an auth id plus steps and screenshot flags; only the SDK-suffixed and availability flags
 * are writable.
 */
package ai.belmetor.library.visualusersteps

// reproduction configuration interface
interface ReproConfigurationsProvider {
    val reproProxyAuthId: Int

    val isReproStepsEnabled: Boolean
    var isReproStepsEnabledSDK: Boolean

    val isReproScreenshotsEnabled: Boolean
    var isReproScreenShotsEnabledSDK: Boolean

    var isReproScreenshotsAvailable: Boolean
}
