/*
 * Hands out the token-mapping pieces: a new configs handler on each call, the one
 * preferences-backed configuration object, and a sync job wired to that configuration.
 */
package ai.belmetor.library.tokenmapping

import ai.belmetor.library.InstabugNetworkJob
import ai.belmetor.library.networkv2.INetworkManager
import ai.belmetor.library.networkv2.NetworkManager

internal object TokenMappingServiceLocator {

    /**
     * Returns a TokenMappingConfigsHandler instance.
     */
    @JvmStatic
    fun getTokenMappingConfigsHandler(): TokenMappingConfigsHandler = TokenMappingConfigsHandlerImpl()

    /**
     * Returns a TokenMappingConfigurations instance.
     */
    @JvmStatic
    fun getTokenMappingConfigs(): TokenMappingConfigurations = TokenMappingPrefs

    /**
     * Returns a TokenMappingSyncJob instance.
     */
    @JvmStatic
    fun getTokenMappingSync(): InstabugNetworkJob = TokenMappingSyncJob(getTokenMappingConfigs())

    /**
     * Returns a new network manager on every call, so each token fetch gets its own.
     */
    fun getNetworkManager(): INetworkManager {
        return NetworkManager()
    }
}
