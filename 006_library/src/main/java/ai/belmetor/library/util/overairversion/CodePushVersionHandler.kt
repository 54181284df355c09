/*
 * Validates, trims and saves a CodePush label in core preferences, then adds it to app version
 * strings. applyVersion writes either the label or the unset sentinel, and formatVersion reads it
 * back. The Expo handler writes the same preference key, so whichever handler ran last sets the
 * stored value.
 */
package ai.belmetor.library.util.overairversion

import ai.belmetor.library.internal.sharedpreferences.corePref
import ai.belmetor.library.util.BelmetorSDKLogger

internal object CodePushVersionHandler : OverAirVersionHandler {

    private const val LOG_TAG = "BELMETOR-Core"
    /**
     * Sentinel meaning no label is stored; formatVersion checks for it to leave the version
     * unchanged.
     */
    private const val DEFAULT_VERSION = "IBG-OVER-AIR-VERSION-NOT-SET"
    private const val SIZE_LIMIT = 30

    /**
     * Persisted under the key the Expo handler also uses.
     */
    var storedCodePushVersion by corePref("ib_over_air_version", DEFAULT_VERSION)

    /**
     * A null or blank version resets to the sentinel and leaves the stored type unchanged; the
     * warning appears only when isSetByUser is true, and null counts as false.
     */
    override fun applyVersion(
        version: String?,
        type: Int,
        isSetByUser: Boolean?,
    ) {
        version
            ?.takeIf(OverAirTypeStore::isValid)
            ?.let {
                it.trimVersion().store()
                OverAirTypeStore.storedType = type
            } ?: resetToDefault(isSetByUser ?: false)
    }

    /**
     * Trims before measuring, so "  abc  " stores "abc", and a 35-character label keeps its first
     * 30.
     */
    private fun String.trimVersion(): String {
        return this.trim().let {
            if (it.length > SIZE_LIMIT) {
                BelmetorSDKLogger.w(
                    LOG_TAG,
                    "Code push string exceeds the 30 character limit. Extra trailing characters will be trimmed.",
                )
                it.substring(0, SIZE_LIMIT)
            } else {
                it
            }
        }
    }

    private fun String.store() {
        storedCodePushVersion = this
    }

    private fun resetToDefault(isSetByUser: Boolean) {
        if (isSetByUser) {
            BelmetorSDKLogger.w(
                LOG_TAG,
                "Code push string is empty. All sessions and reports will be sent with the default app version.",
            )
        }
        DEFAULT_VERSION.store()
    }

    /**
     * With "v7" stored, "2.1.0" becomes "2.1.0+codepush:v7".
     */
    override fun formatVersion(version: String): String {
        return storedCodePushVersion
            .takeIf { it != DEFAULT_VERSION }
            ?.let { "$version+codepush:$it" }
            ?: version
    }
}
