package ai.belmetor.library.tokenmapping

import ai.belmetor.library.internal.sharedpreferences.corePref
import ai.belmetor.library.settings.SettingsManager

internal object TokenMappingPrefs : TokenMappingConfigurations {
    private val tokenMappingEnabledPref = corePref(
            key = "ib_is_token_mapping_enabled",
            defaultValue = false
    )

    /**
     * The type is nullable but the default is empty, and readers treat null and empty alike as no
     * mapped token.
     */
    private val mappedAppTokenPref = corePref<String?>(
            key = "ib_mapped_app_token",
            defaultValue = ""
    )

    override var isTokenMappingEnabled by tokenMappingEnabledPref

    override var mappedAppToken by mappedAppTokenPref

    /**
     * Returns the mapped token if token mapping is enabled and a non-empty mapped token is stored.
     * Otherwise, returns the original app token.
     *
     * @return the available app token.
     */
    override val availableAppToken: String?
        get() {
            // A stored mapped token is used only while mapping is enabled and it is non-empty.
            // Otherwise the app token from settings is returned.
            if (
                isTokenMappingEnabled &&
                !mappedAppToken.isNullOrEmpty()
            ) {
                // let only narrows the type here, because the check above already excluded null.
                mappedAppToken?.let { return it }
            }
            return SettingsManager.getInstance().appToken
        }
}
