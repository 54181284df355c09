package ai.belmetor.library.tokenmapping

/**
 * Token mapping state kept behind an interface, so the sync job takes its storage as a constructor
 * argument.
 */
internal interface TokenMappingConfigurations {

    /**
     * Indicates whether token mapping is enabled.
     */
    var isTokenMappingEnabled: Boolean

    /**
     * The mapped app token.
     */
    var mappedAppToken: String?

    /**
     * The available app token.
     */
    val availableAppToken: String?
}
