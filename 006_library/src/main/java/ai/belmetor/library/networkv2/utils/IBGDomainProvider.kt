package ai.belmetor.library.networkv2.utils

import ai.belmetor.library.Belmetor
import ai.belmetor.library.R
import org.json.JSONObject
import java.nio.charset.Charset
import kotlin.jvm.JvmStatic

object IBGDomainProvider {

    @JvmStatic
    fun getInstabugDomain(): String {
        // An initialized field means the config supplied a usable domain.
        return if (this::belmetorDomain.isInitialized) {
            belmetorDomain
        } else {
            "api.service.example"
        }
    }

    @JvmStatic
    fun getAPMDomain(): String {
        return if (this::apmDomain.isInitialized) {
            apmDomain
        } else {
            "api-apm.service.example"
        }
    }

    @JvmStatic
    fun getDiagnosticsDomain(): String {
        return "monitoring.service.example"
    }

    /**
     * Runs on first access to the object. A domain is overridden only when belmetor_config holds a
     * non-blank string for its key. Otherwise the lateinit stays unset, and the getters return the
     * defaults.
     */
    init {
        parseJson(readConfigJson())?.let { json ->
            if (json.has("belmetor-domain")) {
                json.getString("belmetor-domain")?.takeIf() { domain ->
                    domain.isNotBlank()
                }?.let {
                    belmetorDomain = it
                }
            }
            if (json.has("apm-domain")) {
                json.getString("apm-domain")?.takeIf() { domain ->
                    domain.isNotBlank()
                }?.let {
                    apmDomain = it
                }
            }
        }
    }

    private lateinit var belmetorDomain: String
    private lateinit var apmDomain: String

    // Reads the config JSON file
    private fun readConfigJson(): String? {
        // Any failure, including a null context or a missing resource, yields null, so the
        // defaults apply. Joining with no separator drops line breaks.
        return runCatching {
            Belmetor.getApplicationContext()?.resources?.openRawResource(R.raw.belmetor_config)?.reader(
                charset = Charset.forName("UTF-8")
            )?.readLines()?.joinToString(separator = "")
        }.getOrElse { null }
    }

    // Parses the JSON data
    private fun parseJson(json: String?): JSONObject? {
        return runCatching {
            json?.let { JSONObject(json) }
        }.getOrElse { null }
    }
}
