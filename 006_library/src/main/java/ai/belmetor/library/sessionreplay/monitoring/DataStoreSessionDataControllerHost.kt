package ai.belmetor.library.sessionreplay.monitoring

import ai.belmetor.library.sessionV3.providers.FeatureSessionDataControllerHost

/** Hands the SR analytics controller to the v3 session data collection. */
internal class DataStoreSessionDataControllerHost(
    override val sessionDataController: DataStoreSessionDataController,
) : FeatureSessionDataControllerHost
