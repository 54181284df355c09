/*
 * Singleton that reads the encryption feature's state from the core's stored feature states.
 */
package ai.belmetor.library

import ai.belmetor.library.core.InstabugCore

/** The states of the SDK's features. */
class FeatureStates private constructor() {

    /**
     * Reads DISABLED until the features response turns encryption on.
     */
    fun getEncryptionState(): Feature.State = InstabugCore.getFeatureState(BelmetorFeature.ENCRYPTION)

    companion object {
        private val instance = FeatureStates()

        @JvmStatic
        fun getInstance(): FeatureStates = instance
    }
}
