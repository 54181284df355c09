/*
 * Answers whether network trace-ID features are on by reading the network interception
 * configuration on every call, and pushes a full snapshot of those flags plus the session replay
 * network log character limit to one registered listener. A single feature can be read
 * synchronously on the caller's thread, or evaluated on an IO task with the answer passed to a
 * callback. Nothing is cached, so each query reflects the configuration at the time it runs.
 */
package ai.belmetor.library.internal.crossplatform

import ai.belmetor.library.networkinterception.di.NetworkInterceptionServiceLocator
import ai.belmetor.library.sessionreplay.di.SessionReplayServiceLocator
import ai.belmetor.library.util.threading.PoolProvider

object CoreFeaturesProvider : FeaturesStateNotifier {

    /**
     * Volatile so that a listener set on one thread is seen when notifications run on another;
     * setting null stops notifications.
     */
    @Volatile
    private var featuresStateListener: FeaturesStateListener? = null


    private fun evaluateFeature(@CoreFeature feature: Int): Boolean {
        val netInternalCfg = NetworkInterceptionServiceLocator.getConfigurationProvider()
        // Any value other than the three constants yields false rather than an error.
        return when (feature) {
            CoreFeature.W3C_EXTERNAL_TRACE_ID -> netInternalCfg.isW3CNetworkExternalTraceIdEnabled()

            CoreFeature.W3C_ATTACHING_GENERATED_HEADER -> netInternalCfg.isAttachingGeneratedW3CExternalTraceIdEnabled()

            CoreFeature.W3C_ATTACHING_CAPTURED_HEADER -> netInternalCfg.isAttachingCapturedW3CExternalTraceIdEnabled()

            else -> false
        }
    }


    private fun buildFeaturesState(): CoreFeaturesState {
        val netInternalCfg = NetworkInterceptionServiceLocator.getConfigurationProvider()
        return CoreFeaturesState(
            isW3CExternalTraceIdEnabled = netInternalCfg.isW3CNetworkExternalTraceIdEnabled(),
            isAttachingGeneratedHeaderEnabled = netInternalCfg.isAttachingGeneratedW3CExternalTraceIdEnabled(),
            isAttachingCapturedHeaderEnabled = netInternalCfg.isAttachingCapturedW3CExternalTraceIdEnabled(),
            networkLogCharLimit = getNetworkLogCharLimit(),
        )
    }

    fun getNetworkLogCharLimit(): Int =
        SessionReplayServiceLocator.getReplayConfigurations().getNetworkLogLimit()

    fun queryFeature(@CoreFeature feature: Int, featureStateCallback: FeatureStateCallback) =
        PoolProvider.postIOTask {
            featureStateCallback.invoke(evaluateFeature(feature))
        }

    fun isFeatureEnabled(@CoreFeature feature: Int): Boolean =
        evaluateFeature(feature)

    fun setFeaturesStateListener(listener: FeaturesStateListener?) {
        featuresStateListener = listener
    }

    override fun notifyFeaturesStateListener() {
        featuresStateListener?.invoke(buildFeaturesState())
    }
}
