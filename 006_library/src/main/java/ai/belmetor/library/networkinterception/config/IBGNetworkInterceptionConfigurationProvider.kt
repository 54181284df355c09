/*
 * Declares the store for network interception settings and the queries derived from them. It holds
 * availability percentages, backend and SDK flags, masking and sanitization key sets, a body size
 * limit and per-interceptor state ints. NetworkInterceptionConfigHandler writes backend values
 * into it on each features response. It calls reset or a narrower reset method when a config block
 * is absent. Setters store what the backend allows, while the paired is…Enabled and enabled
 * queries answer for callers.
 */
package ai.belmetor.library.networkinterception.config

internal interface IBGNetworkInterceptionConfigurationProvider {

    /**
     * The handler passes w3c_external_trace_id_enabled here, using 0.0 when the key is absent.
     */
    fun setW3CNetworkExternalTraceIdFeatureAvailabilityPercentage(percentage: Double)
    fun isW3CNetworkExternalTraceIdEnabled(): Boolean

    /**
     * The handler passes an_network_v2.enabled here, using 1.0 when the object exists but the
     * field is missing.
     */
    fun setV2InterceptionFeatureAvailabilityPercentage(percentage: Double)
    fun isV2InterceptionFeatureAvailable(): Boolean

    /**
     * Backend flag `w3c_generated_header`.
     */
    fun isAttachingGeneratedW3CExternalTraceIdFeatureAvailable(): Boolean
    fun setAttachingGeneratedW3CExternalTraceIdFeatureAvailable(isFeatureAvailable: Boolean)
    fun isAttachingGeneratedW3CExternalTraceIdEnabled(): Boolean

    /**
     * Backend flag `w3c_caught_header`.
     */
    fun setAttachingCapturedW3CExternalTraceIdFeatureAvailable(isFeatureAvailable: Boolean)
    fun isAttachingCapturedW3CExternalTraceIdFeatureAvailable(): Boolean
    fun isAttachingCapturedW3CExternalTraceIdEnabled(): Boolean

    /**
     * Written from network_config.log_body, which the handler reads as true when absent.
     */
    var isNetworkLogBodyEnabledByBE: Boolean

    var isNetworkLogBodyEnabledBySDK: Boolean

    val shouldCaptureNetworkBodyLogs: Boolean

    // auto-masking SDK feature flag percentage setter.
    fun setAutoMaskingFeatureAvailabilityPercentage(percentage: Double)

    fun isAutoMaskingAvailable(): Boolean

    var isAutoMaskingSDKEnabled: Boolean

    fun isAutoMaskingEnabled(): Boolean

    // Backend allow-lists for auto masking.
    var autoMaskingBEHeaderKeys: Set<String>
    var autoMaskingBEQueryKeys: Set<String>

    val networkInterceptionEnabled: Boolean
    val networkInterceptionV2Enabled: Boolean

    /** Max body size in bytes, taken from `network_log_char_limit`. */
    var v2MaxAllowedBodySizeBytes: Long

    /** BE `network_config.an_network_v2.{okhttp,urlconnection,grpc}` state ints. */
    var v2OkHttpInterceptorBEState: Int
    var v2UrlConnectionInterceptorBEState: Int
    var v2GrpcInterceptorBEState: Int

    /** false when BE omits `gql_enabled`. */
    var v2GqlFeatureAvailable: Boolean

    var v2ManualSanitizationAvailable: Boolean

    val v2ManualSanitizationEnabled: Boolean

    /**
     * Query-param allowlist for sanitization (`ibg_query_keys`).
     */
    var v2InstabugSanitizationQueryParams: Set<String>

    /**
     * The state ints are built by the handler from flag 1 for enabled, 2 for req_body_cl and 4 for
     * res_body_cl, and 7 stands for a missing interceptor block.
     */
    fun isV2InterceptorEnabled(state: Int): Boolean
    fun isV1InterceptorEnabled(state: Int): Boolean

    /**
     * The handler calls this when a features response has no network_config object.
     */
    fun reset()

    /**
     * Called when network_config has no sdk_automasking object.
     */
    fun resetAutoMasking()

    /**
     * Called when network_config has no an_network_v2 object.
     */
    fun resetV2InterceptionFlags()

    /**
     * Called when an_network_v2 has no sanitization object.
     */
    fun resetV2SanitizationFlags()
}
