package ai.belmetor.library.networkv2.connection

import ai.belmetor.library.featuresflags.configs.FeatureFlagConfig
import ai.belmetor.library.internal.sharedpreferences.corePercentagePref
import ai.belmetor.library.percentagefeatures.PercentageFeature
import ai.belmetor.library.percentagefeatures.resolvePercentages
import kotlin.properties.ReadWriteProperty
import org.json.JSONObject

/**
 * Provider for the TCP connection reuse flag, backed by a percentage feature.
 *
 * Reads use a `lazy` delegate for the resolved enabled value so percentage
 * data is not resolved again on every access.
 */
class TcpConnectionReuseConfig(
    private val configDelegate: ReadWriteProperty<Any?, PercentageFeature?> =
        corePercentagePref(
            "tcp_connection_reuse",
            PercentageFeature().apply {
                setBeValue(1.0)
            },
        ),
) : FeatureFlagConfig {
    private var config: PercentageFeature? by configDelegate

    /**
     * Whether TCP connection reuse is enabled.
     *
     * Computed lazily on first access, then cached. Defaults to enabled when
     * no config is stored.
     */
    val isReuseEnabled: Boolean by lazy {
        // Because of lazy, a features response handled after the first read does not change this
        // value for this instance.
        config?.isEnabled() ?: true
    }

    override fun onFeaturesResponse(featuresResponse: JSONObject) {
        val beValue =
            featuresResponse.optDouble(
                "exp_an_tcp_connection_reuse",
                1.0,
            )

        // When no config is stored this stays null and the response is ignored; otherwise the
        // feature is resolved in place and reassigned so the delegate's setter receives it.
        config = config?.also { it.resolvePercentages(beValue) }
    }
}
