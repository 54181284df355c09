/*
 * Turns the network_config part of a backend features response into values on the configuration
 * provider. updateConfigs is the entry point: it hands the network_config object to parsers for v2
 * interception, W3C trace ids, body logging and auto masking. Each parser writes straight into the
 * provider or calls one of its reset methods when its block is missing. After parsing, or after a
 * full reset, the cross-platform provider is told the configuration changed. Missing keys fall
 * back to defaults chosen per key rather than leaving earlier values in place.
 */
package ai.belmetor.library.networkinterception.config

import ai.belmetor.library.featuresflags.configs.FeatureFlagsConfigs
import ai.belmetor.library.internal.crossplatform.CrossPlatformConfigurationsProvider
import ai.belmetor.library.util.addFlag
import org.json.JSONArray
import org.json.JSONObject

internal class NetworkInterceptionConfigHandler(
    private val configurationProvider: IBGNetworkInterceptionConfigurationProvider,
    private val cpConfigurationsProvider: CrossPlatformConfigurationsProvider
) : FeatureFlagsConfigs {

    /**
     * Absent keys are passed on as a 0.0 percentage and false for both header flags, so older
     * values never survive a response.
     */
    private fun parseW3CConfig(networkObject: JSONObject) {
        networkObject.optDouble("w3c_external_trace_id_enabled", 0.0)
            .also { configurationProvider.setW3CNetworkExternalTraceIdFeatureAvailabilityPercentage(it) }

        networkObject.optBoolean("w3c_generated_header", false)
            .also { configurationProvider.setAttachingGeneratedW3CExternalTraceIdFeatureAvailable(it) }
        networkObject.optBoolean("w3c_caught_header", false)
            .also { configurationProvider.setAttachingCapturedW3CExternalTraceIdFeatureAvailable(it) }
    }

    private fun parseV2Interception(networkObject: JSONObject) {
        // A missing `an_network_v2` object resets the v2 flags; a missing `enabled` field inside it defaults to 100%.
        val v2Object = networkObject.optJSONObject("an_network_v2")
        if (v2Object != null) {
            v2Object.optDouble("enabled", 1.0)
                .also { configurationProvider.setV2InterceptionFeatureAvailabilityPercentage(it) }
            configurationProvider.v2OkHttpInterceptorBEState = getInterceptorState(v2Object, "okhttp")
            configurationProvider.v2UrlConnectionInterceptorBEState = getInterceptorState(v2Object, "urlconnection")
            configurationProvider.v2GrpcInterceptorBEState = getInterceptorState(v2Object, "grpc")
            configurationProvider.v2GqlFeatureAvailable = v2Object.optBoolean("gql_enabled", false)
            // Sanitization is parsed only inside an_network_v2; the else branch calls
            // resetV2InterceptionFlags, not resetV2SanitizationFlags.
            parseV2Sanitization(v2Object)
        } else {
            configurationProvider.resetV2InterceptionFlags()
        }
    }

    /**
     * Flags are added through addFlag: 1 for enabled, 2 for req_body_cl and 4 for res_body_cl,
     * each defaulting to true. For example, an object with only res_body_cl false leaves out flag
     * 4.
     */
    private fun getInterceptorState(parentObject: JSONObject, interceptorKey: String): Int {
        return parentObject.optJSONObject(interceptorKey)?.let { interceptorObject ->
            val isEnabled = interceptorObject.optBoolean("enabled", true)
            var state = 0
            if (isEnabled) {
                state = addFlag(state, 1)
            }
            if (interceptorObject.optBoolean("req_body_cl", true)) {
                state = addFlag(state, 2)
            }
            if (interceptorObject.optBoolean("res_body_cl", true)) {
                state = addFlag(state, 4)
            }
            state
        } ?: 7 // missing interceptor block: all flags set
    }

    /**
     * An absent sanitization object resets the sanitization flags. A present object with no
     * man_enabled counts as true, and a missing ibg_query_keys uses the defaults from
     * NetworkInterceptionDefaults.
     */
    private fun parseV2Sanitization(v2Config: JSONObject) {
        v2Config.optJSONObject("sanitization")?.let { sanitizationObj ->
            configurationProvider.v2ManualSanitizationAvailable =
                sanitizationObj.optBoolean("man_enabled", true)
            configurationProvider.v2InstabugSanitizationQueryParams =
                sanitizationObj.getStringSet("ibg_query_keys", NetworkInterceptionDefaults.defaultV2InstabugSanitizationQueryParams())
        } ?: configurationProvider.resetV2SanitizationFlags()
    }

    /**
     * optJSONArray gives null when the key is missing or not an array, so both cases return the
     * default; duplicate entries collapse in the HashSet.
     */
    private fun JSONObject.getStringSet(key: String, default: Set<String>): Set<String> {
        return optJSONArray(key)?.let { jsonArray ->
            (0 until jsonArray.length()).mapTo(HashSet()) { i -> jsonArray.getString(i) }
        } ?: default
    }

    // Parses the `sdk_automasking` object; a missing object resets auto masking.
    private fun parseAutoMasking(autoMaskingJsonObject: JSONObject?) {
        if (autoMaskingJsonObject != null) {
            autoMaskingJsonObject.optDouble("enabled", 0.0).also { configurationProvider.setAutoMaskingFeatureAvailabilityPercentage(it) }
            // A missing header_additions or query_additions array stores an empty set, replacing
            // keys from earlier responses.
            applyAutoMaskingHeaderKeys(autoMaskingJsonObject.optJSONArray("header_additions"))
            applyAutoMaskingQueryKeys(autoMaskingJsonObject.optJSONArray("query_additions"))
        } else {
            configurationProvider.resetAutoMasking()
        }
    }

    private fun parseNetworkLogBody(networkObject: JSONObject) {
        networkObject.optBoolean("log_body", true).also { configurationProvider.isNetworkLogBodyEnabledByBE = it }
    }

    private fun applyAutoMaskingHeaderKeys(headerKeys: JSONArray?) {
        val headerKeysAsSet = headerKeys?.toStringSet() ?: emptySet()
        configurationProvider.autoMaskingBEHeaderKeys = headerKeysAsSet
    }

    private fun applyAutoMaskingQueryKeys(queryKeys: JSONArray?) {
        val queryKeysAsSet = queryKeys?.toStringSet() ?: emptySet()
        configurationProvider.autoMaskingBEQueryKeys = queryKeysAsSet
    }

    /**
     * Every element is stored through toString whatever its JSON type, and duplicates collapse
     * into one entry.
     */
    private fun JSONArray.toStringSet(): HashSet<String> {
        val collection = HashSet<String>()
        for (i in 0 until length()) {
            val str = get(i)?.toString() ?: ""
            collection.add(str)
        }
        return collection
    }

    /**
     * Parsers run in this order and the cross-platform provider is notified once afterwards. A
     * missing network_config instead goes through reset(), which also notifies.
     */
    override fun updateConfigs(featuresResponse: JSONObject) {
        featuresResponse.optJSONObject("network_config")?.let {
            parseV2Interception(it)
            parseW3CConfig(it)
            parseNetworkLogBody(it)
            parseAutoMasking(it.optJSONObject("sdk_automasking"))
            cpConfigurationsProvider.notifyConfigurationsChanged()
        } ?: run {
            reset()
        }

        // Read from the top level after either branch, so it is written on every response and
        // defaults to 10240 when absent.
        featuresResponse.optLong("network_log_char_limit", 10240L)
            .also { configurationProvider.v2MaxAllowedBodySizeBytes = it }
    }

    /**
     * Also reached from updateConfigs when network_config is missing; the provider is cleared
     * before listeners are notified.
     */
    override fun reset() {
        configurationProvider.reset()
        cpConfigurationsProvider.notifyConfigurationsChanged()
    }
}
