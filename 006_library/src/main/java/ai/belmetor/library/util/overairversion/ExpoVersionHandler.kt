/*
 * Validates, trims and saves an Expo update identifier in core preferences, then adds it to app
 * version strings. applyVersion writes the identifier or the sentinel, and formatVersion reads it.
 * The key is shared with the CodePush handler, so the last handler applied wins.
 */
package ai.belmetor.library.util.overairversion

import ai.belmetor.library.internal.sharedpreferences.corePref
import ai.belmetor.library.util.BelmetorSDKLogger

internal object ExpoVersionHandler : OverAirVersionHandler {

    private const val LOG_TAG = "BELMETOR-Core"
    private const val DEFAULT_VERSION = "IBG-OVER-AIR-VERSION-NOT-SET"
    /**
     * Allows 36 characters, so a 40-character value keeps its first 36.
     */
    private const val SIZE_LIMIT = 36

    var storedExpoVersion by corePref("ib_over_air_version", DEFAULT_VERSION)

    /**
     * isSetByUser is ignored. The type is recorded only when the version is stored.
     */
    override fun applyVersion(version: String?, type: Int, isSetByUser: Boolean?) {
        version
            ?.takeIf(OverAirTypeStore::isValid)
            ?.let {
                it.trimVersion().store()
                OverAirTypeStore.storedType = type
            } ?: resetToDefault()
    }

    private fun String.trimVersion(): String {
        return this.trim().let {
            if (it.length > SIZE_LIMIT) {
                BelmetorSDKLogger.w(
                    LOG_TAG,
                    "Expo version string exceeds the 36 character limit. Extra trailing characters will be trimmed.",
                )
                it.substring(0, SIZE_LIMIT)
            } else {
                it
            }
        }
    }

    private fun String.store() {
        storedExpoVersion = this
    }

    /**
     * Always logs a warning and stores the sentinel, whoever supplied the empty value.
     */
    private fun resetToDefault() {
        BelmetorSDKLogger.w(
            LOG_TAG,
            "Expo version string is empty. All sessions and reports will be sent with the default app version"
        )
        DEFAULT_VERSION.store()
    }

    /**
     * With "abc" stored, "3.0" becomes "3.0+expo:abc".
     */
    override fun formatVersion(version: String): String {
        return storedExpoVersion
            .takeIf { it != DEFAULT_VERSION }
            ?.let { "$version+expo:$it" }
            ?: version
    }
}
