/*
 * Persists the last applied over-air type, CodePush by default, and rejects null or blank
 * versions.
 */
package ai.belmetor.library.util.overairversion

import ai.belmetor.library.internal.sharedpreferences.corePref

internal object OverAirTypeStore {
    var storedType by corePref("ib_over_air_type", OverAirVersionType.CODE_PUSH)

    fun isValid(version: String?): Boolean = !version.isNullOrBlank()
}
