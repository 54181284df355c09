package ai.belmetor.library.networkDiagnostics.configuration

import org.json.JSONObject

/** Receives the features response. */
interface ConfigurationResponseListener {
    fun handleResponse(response: JSONObject)
}
