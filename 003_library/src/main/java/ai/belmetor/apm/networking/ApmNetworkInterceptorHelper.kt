package ai.belmetor.apm.networking

import ai.belmetor.library.networkinterception.NetworkInterceptionExternalServiceLocator

/**
 * The switches of the APM interceptors, read from the network interception config on each call;
 * a config that cannot be read counts as off, so the app's request goes through uncaptured.
 */
object ApmNetworkInterceptorHelper {
    private val configurations get() = NetworkInterceptionExternalServiceLocator.getConfigurationProvider()

    /** Network capture is on at all. */
    @JvmStatic
    fun isNativeInterceptionEnabled(): Boolean = runCatching { configurations.networkInterceptionEnabled }.getOrDefault(false)

    /** The backend picks the V1 (APM) interceptor for OkHttp rather than the V2 one. */
    @JvmStatic
    fun isOkHttpInterceptionEnabled(): Boolean =
        runCatching { configurations.let { it.isV1InterceptorEnabled(it.v2OkHttpInterceptorBEState) } }.getOrDefault(false)

    @JvmStatic
    fun isGraphQlEnabled(): Boolean = runCatching { configurations.v2GqlFeatureAvailable }.getOrDefault(false)
}
