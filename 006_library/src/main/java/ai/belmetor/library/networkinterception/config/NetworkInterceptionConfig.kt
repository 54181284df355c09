package ai.belmetor.library.networkinterception.config

import ai.belmetor.library.Feature
import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.internal.sharedpreferences.PreferencesPropertyFactory
import ai.belmetor.library.percentagefeatures.PercentageFeature
import ai.belmetor.library.percentagefeatures.resolvePercentages
import ai.belmetor.library.util.hasFlag

/**
 * This class is responsible for managing the Network Interception-related config such as feature
 * availability, graphQL request capturing support or the body size limits.
 */
internal class NetworkInterceptionConfig(
    preferencesPropertyFactory: PreferencesPropertyFactory,
) : IBGNetworkInterceptionConfigurationProvider {

    private val w3CNetworkExternalTraceIdPercentageFeatureProperty =
        preferencesPropertyFactory.create<PercentageFeature?>(
            "W3C_EXTERNAL_TRACE_ID_AVAILABLE",
            PercentageFeature(),
        )
    /**
     * Starts from a default PercentageFeature with no backend value set.
     */
    private var w3CNetworkExternalTraceIdPercentageFeature: PercentageFeature? by w3CNetworkExternalTraceIdPercentageFeatureProperty

    /** PercentageFeature for controlling the availability of the auto masking feature.
     Its default BE value is 0.0. */
    private val autoMaskingPercentageFeatureProperty = preferencesPropertyFactory.create<PercentageFeature?>(
        "AUTOMASKING_AVAILABLE",
        PercentageFeature().apply {
            // With a backend value of 0.0, auto masking stays off until a percentage is received.
            setBeValue(0.0)
        },
    )
    private var autoMaskingPercentageFeature: PercentageFeature? by autoMaskingPercentageFeatureProperty

    /** PercentageFeature for controlling the availability of the Network Interception V2 feature.
     Its default BE value is 1.0. */
    private val v2InterceptionPercentageFeatureProperty = preferencesPropertyFactory.create<PercentageFeature?>(
        "V2_INTERCEPTION_AVAILABLE",
        PercentageFeature().apply {
            // With a backend value of 1.0, V2 is on by default.
            setBeValue(1.0)
        },
    )
    private var v2InterceptionPercentageFeature: PercentageFeature? by v2InterceptionPercentageFeatureProperty

    /**
     * Whether attaching generated W3C external trace ID headers is available or not. This is the
     * feature available flag, not the value set by calling [setW3CNetworkExternalTraceIdFeatureAvailabilityPercentage].
     */
    private val attachingGeneratedW3CExternalTraceIdFeatureAvailableProperty = preferencesPropertyFactory.create(
        "GENERATED_W3C_ATTACHING_AVAILABLE",
        false,
    )
    /**
     * This is separate from the percentage set by
     * setW3CNetworkExternalTraceIdFeatureAvailabilityPercentage. Both gate
     * isAttachingGeneratedW3CExternalTraceIdEnabled.
     */
    private var generatedW3CAttachingAvailable: Boolean by attachingGeneratedW3CExternalTraceIdFeatureAvailableProperty

    override fun isAttachingGeneratedW3CExternalTraceIdFeatureAvailable() = generatedW3CAttachingAvailable

    override fun setAttachingGeneratedW3CExternalTraceIdFeatureAvailable(isFeatureAvailable: Boolean) {
        generatedW3CAttachingAvailable = isFeatureAvailable
    }

    /** Whether attaching captured W3C external trace ID headers is available or not. */
    private val attachingCapturedW3CExternalTraceIdFeatureAvailableProperty = preferencesPropertyFactory.create(
        "CAPTURED_W3C_ATTACHING_AVAILABLE",
        false,
    )
    private var capturedW3CAttachingAvailable: Boolean by attachingCapturedW3CExternalTraceIdFeatureAvailableProperty

    override fun isAttachingCapturedW3CExternalTraceIdFeatureAvailable() = capturedW3CAttachingAvailable

    override fun setAttachingCapturedW3CExternalTraceIdFeatureAvailable(isFeatureAvailable: Boolean) {
        capturedW3CAttachingAvailable = isFeatureAvailable
    }

    /** The maximum size of network bodies allowed to be captured by the interceptors.
     * Defaults to 10240 bytes.*/
    private val v2MaxAllowedBodySizeBytesProperty = preferencesPropertyFactory.create(
        "V2_MAX_BODY_SIZE",
        10240L,
    )
    /**
     * 10240 bytes is 10 KiB.
     */
    override var v2MaxAllowedBodySizeBytes: Long by v2MaxAllowedBodySizeBytesProperty

    /** OkHttp interceptor state coming from the backend*/
    private val v2OkHttpInterceptorBEStateProperty = preferencesPropertyFactory.create(
        "V2_OK_HTTP_STATE",
        7,
    )
    override var v2OkHttpInterceptorBEState: Int by v2OkHttpInterceptorBEStateProperty

    /** URLConnection interceptor state coming from the backend*/
    private val v2UrlConnectionInterceptorBEStateProperty = preferencesPropertyFactory.create(
        "V2_URL_CONNECTION_STATE",
        7,
    )
    override var v2UrlConnectionInterceptorBEState: Int by v2UrlConnectionInterceptorBEStateProperty

    /** Grpc interceptor state coming from the backend*/
    private val v2GrpcInterceptorBEStateProperty = preferencesPropertyFactory.create(
        "V2_GRPC_STATE",
        7,
    )
    override var v2GrpcInterceptorBEState: Int by v2GrpcInterceptorBEStateProperty

    /** Whether the GraphQL support of the V2 interception is available or not.*/
    private val v2GqlFeatureAvailableProperty = preferencesPropertyFactory.create(
        "V2_GQL_FEATURE_AVAILABLE",
        false,
    )
    override var v2GqlFeatureAvailable: Boolean by v2GqlFeatureAvailableProperty

    /** Manual sanitization feature handled by the SDK.*/
    private val v2ManualSanitizationAvailableProperty = preferencesPropertyFactory.create(
        "V2_MANUAL_SANITIZATION_AVAILABLE",
        true,
    )
    override var v2ManualSanitizationAvailable: Boolean by v2ManualSanitizationAvailableProperty

    /**
     * This flag contains a set of strings representing the sanitization keys for query params that
     * should be applied to requests before being sent to the backend.
     * */
    private val v2InstabugSanitizationQueryParamsProperty = preferencesPropertyFactory.create(
        "V2_INSTABUG_SANITIZATION_QUERY_PARAMS",
        NetworkInterceptionDefaults.defaultInstabugSanitizationQueryParams(),
    )
    override var v2InstabugSanitizationQueryParams: Set<String> by v2InstabugSanitizationQueryParamsProperty

    /**
     * Kept in memory only. It is not persisted, so it returns to true with each new instance, and
     * reset() leaves it unchanged.
     */
    private var autoMaskingSDKEnabled = true

    private val autoMaskingBEHeaderKeysProperty = preferencesPropertyFactory.create(
        "AUTOMASKING_HEADER_KEYS",
        NetworkInterceptionDefaults.defaultAutoMaskingHeaderKeys(),
    )
    override var autoMaskingBEHeaderKeys: Set<String> by autoMaskingBEHeaderKeysProperty

    private val autoMaskingBEQueryKeysProperty = preferencesPropertyFactory.create(
        "AUTOMASKING_QUERY_KEYS",
        NetworkInterceptionDefaults.defaultAutoMaskingQueryKeys(),
    )
    override var autoMaskingBEQueryKeys: Set<String> by autoMaskingBEQueryKeysProperty

    /**
     * Whether network log bodies capturing is enabled from BE.
     */
    private val networkLogBodyEnabledByBEProperty = preferencesPropertyFactory.create(
        "log_body",
        true,
    )
    override var isNetworkLogBodyEnabledByBE: Boolean by networkLogBodyEnabledByBEProperty

    /**
     * Kept in memory only, like autoMaskingSDKEnabled. reset() does not restore it.
     */
    private var networkLogBodyEnabledBySDK = true

    /**
     * Sets the percentage of traffic that should be used for determining whether to use Generated W3C Trace or not.
     * @param percentage The percentage of traffic that should be used for determining whether to use Generated W3C Trace or not.
     */
    override fun setW3CNetworkExternalTraceIdFeatureAvailabilityPercentage(percentage: Double) {
        // Reassigning the property after mutating it hands the object back to the delegate so it
        // can be persisted. If no feature is stored, `?.apply` yields null, null is written back,
        // and the percentage is dropped.
        w3CNetworkExternalTraceIdPercentageFeature =
            w3CNetworkExternalTraceIdPercentageFeature?.apply {
                resolvePercentages(percentage)
            }
    }

    /**
     * Checks if the Network External Trace ID is enabled or not.
     * @return true if the Network External Trace ID is enabled, false otherwise.
     */
    override fun isW3CNetworkExternalTraceIdEnabled(): Boolean {
        // A null stored feature means disabled.
        return w3CNetworkExternalTraceIdPercentageFeature?.isEnabled ?: false
    }

    /**
     * Sets the percentage of traffic that should be used for determining whether to use the V2 interceptor or not.
     * @param percentage The percentage of traffic that should be used for determining whether to use the V2 interceptor or not.
     */
    override fun setV2InterceptionFeatureAvailabilityPercentage(percentage: Double) {
        // Same pattern as the W3C setter: with no stored feature, null is written back and the
        // percentage is ignored.
        v2InterceptionPercentageFeature =
            v2InterceptionPercentageFeature?.apply {
                resolvePercentages(percentage)
            }
    }

    /**
     * Checks if the v2 interception feature is available or not.
     * @return true if the v2 interception feature is available or has no stored value, false otherwise.
     */
    override fun isV2InterceptionFeatureAvailable() = v2InterceptionPercentageFeature?.isEnabled ?: true

    /**
     * Check if generated W3C external trace ID headers should be attached.
     *
     * @return True if attaching generated W3C external trace IDs is available and the W3C external trace ID
     * feature is enabled, false otherwise.
     */
    override fun isAttachingGeneratedW3CExternalTraceIdEnabled(): Boolean {
        // The backend "available" flag and the W3C percentage feature must both be on. Setting the
        // percentage alone is not enough.
        return isAttachingGeneratedW3CExternalTraceIdFeatureAvailable() &&
            isW3CNetworkExternalTraceIdEnabled()
    }

    override fun isAttachingCapturedW3CExternalTraceIdEnabled(): Boolean {
        return isAttachingCapturedW3CExternalTraceIdFeatureAvailable() &&
            isW3CNetworkExternalTraceIdEnabled()
    }

    /**
     * Checks if the network interception feature is enabled or not.
     * @return true if the network interception feature is enabled, false otherwise.
     */
    override val networkInterceptionEnabled: Boolean
        get() = isBelmetorFeatureEnabled()

    /**
     * Checks if the network interception feature v2 is enabled or not.
     * It is only enabled if the [NetworkInterceptionConfig.networkInterceptionEnabled] is also enabled.
     * @return true if both the [NetworkInterceptionConfig.networkInterceptionEnabled]
     * and [NetworkInterceptionConfig.isV2InterceptionFeatureAvailable]
     * are true, false otherwise.
     */
    override val networkInterceptionV2Enabled: Boolean
        get() = networkInterceptionEnabled && isV2InterceptionFeatureAvailable()

    /**
     * Requires V2 to be enabled, which in turn requires the core feature to be enabled.
     */
    override val v2ManualSanitizationEnabled: Boolean
        get() = networkInterceptionV2Enabled && v2ManualSanitizationAvailable

    /**
     * Checks whether the new V2 network interceptor with these capability flags can be used.
     *
     * Returns `true` only when network interception V2 is enabled and the enabled flag is set
     * in the capability flags.
     */
    override fun isV2InterceptorEnabled(state: Int): Boolean {
        // Bit 1 of the per-client state picks V2. The default state 7 (0b111) has it set, so a
        // client uses V2 whenever V2 is enabled overall.
        return networkInterceptionV2Enabled && hasFlag(
            state,
            1,
        )
    }

    /** Checks whether the V1 network interceptor is enabled */
    override fun isV1InterceptorEnabled(state: Int): Boolean {
        // This is the complement of isV2InterceptorEnabled, so once interception is enabled
        // exactly one of V1 or V2 is chosen. For example, state 6 (0b110) lacks bit 1 and falls
        // back to V1 even when V2 is enabled.
        return networkInterceptionEnabled &&
            (
                !networkInterceptionV2Enabled ||
                    !hasFlag(
                        state,
                        1,
                    )
            )
    }

    /**
     * A fresh PercentageFeature is built and the stored state copied into it through a
     * toJson/fromJson round trip, so the new percentage resolves against any earlier state. When
     * nothing is stored, it starts from defaults instead of staying null.
     */
    override fun setAutoMaskingFeatureAvailabilityPercentage(percentage: Double) {
        autoMaskingPercentageFeature =
            PercentageFeature().apply {
                autoMaskingPercentageFeature?.let { fromJson(it.toJson()) }
                resolvePercentages(percentage)
            }
    }

    override fun isAutoMaskingAvailable() = autoMaskingPercentageFeature?.isEnabled ?: false

    override var isAutoMaskingSDKEnabled: Boolean
        get() = autoMaskingSDKEnabled
        set(enabled) {
            this.autoMaskingSDKEnabled = enabled
        }

    /**
     * The backend availability and the SDK switch must both be on.
     */
    override fun isAutoMaskingEnabled(): Boolean =
        isAutoMaskingAvailable() && isAutoMaskingSDKEnabled

    /**
     * Resets the network interception–related configuration values stored in preferences to their defaults.
     */
    override fun reset() {
        // This also clears the sanitization flags through resetV2SanitizationFlags. Clearing
        // returns each stored property to the default given at its creation.
        resetV2InterceptionFlags()
        w3CNetworkExternalTraceIdPercentageFeatureProperty.clear()
        attachingGeneratedW3CExternalTraceIdFeatureAvailableProperty.clear()
        attachingCapturedW3CExternalTraceIdFeatureAvailableProperty.clear()

        networkLogBodyEnabledByBEProperty.clear()
        // This clears the stored auto masking percentage and key sets. The in-memory SDK switch is
        // left untouched.
        resetAutoMasking()
    }

    override fun resetAutoMasking() {
        autoMaskingPercentageFeatureProperty.clear()
        autoMaskingBEQueryKeysProperty.clear()
        autoMaskingBEHeaderKeysProperty.clear()
    }

    override fun resetV2InterceptionFlags() {
        resetV2SanitizationFlags()
        v2InterceptionPercentageFeatureProperty.clear()
        v2OkHttpInterceptorBEStateProperty.clear()
        v2UrlConnectionInterceptorBEStateProperty.clear()
        v2GrpcInterceptorBEStateProperty.clear()
        v2GqlFeatureAvailableProperty.clear()
    }

    override fun resetV2SanitizationFlags() {
        v2ManualSanitizationAvailableProperty.clear()
        v2InstabugSanitizationQueryParamsProperty.clear()
    }

    /**
     * Returns true if network log bodies capturing is enabled from SDK.
     */
    override var isNetworkLogBodyEnabledBySDK: Boolean
        get() = networkLogBodyEnabledBySDK
        set(value) {
            networkLogBodyEnabledBySDK = value
        }

    /**
     * Bodies are captured only when both the SDK setting and the backend flag allow it.
     */
    override val shouldCaptureNetworkBodyLogs: Boolean
        get() = isNetworkLogBodyEnabledBySDK && isNetworkLogBodyEnabledByBE

    /**
     * Every interception check passes through this, so a core "BELMETOR" state other than ENABLED
     * turns V1 and V2 off together.
     */
    private fun isBelmetorFeatureEnabled() = InstabugCore.getFeatureState("BELMETOR") == Feature.State.ENABLED
}
