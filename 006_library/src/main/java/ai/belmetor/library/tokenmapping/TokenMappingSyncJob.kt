/*
 * Fetches the mapped app token from the server and stores it in the token-mapping configuration.
 * start() sends a GET request. The success callback parses the JSON body and passes the token, or
 * null, to updateMappedToken, which writes the stored value and notifies listeners. Failures are
 * only logged, and the stored token is left untouched.
 */
package ai.belmetor.library.tokenmapping

import ai.belmetor.library.InstabugNetworkJob
import ai.belmetor.library.networkv2.RequestResponse
import ai.belmetor.library.networkv2.request.Request
import ai.belmetor.library.util.BelmetorSDKLogger
import org.json.JSONObject

internal class TokenMappingSyncJob(private val tokenMappingConfigs: TokenMappingConfigurations) : InstabugNetworkJob() {

    private val callbacks = object : Request.Callbacks<RequestResponse, Throwable> {
        override fun onSucceeded(body: RequestResponse?) {
            if (body != null && body.responseBody != null) {
                val json = JSONObject(body.responseBody.toString())
                // isNull is true both for a missing "token" key and for an explicit JSON null, so
                // either case passes null.
                if (json.isNull("token")) {
                    updateMappedToken(null)
                } else {
                    updateMappedToken(json.optString("token"))
                }
            }

        }

        override fun onFailed(error: Throwable?) {
            error?.let {
                BelmetorSDKLogger.e("BELMETOR-Core", "Error while fetching mapped token", it)
            }
        }
    }

    private fun doFetchMappedToken() {
        TokenMappingServiceLocator.getNetworkManager().doRequest(
                "CORE",
                1,
                buildTokenRequest(),
                callbacks
        )
    }

    /**
     * The request is authenticated through MappedTokenProvider.
     */
    private fun buildTokenRequest(): Request = Request.Builder()
            .endpoint("/mapped_token")
            .method("GET")
            .tokenProvider(MappedTokenProvider())
            .build()


    /**
     * Updates the mapped token if it is different from the current one and token mapping is enabled.
     */
    fun updateMappedToken(newMappedToken: String?) {
        // Example with mapping enabled and "a" stored: "b" is stored and listeners are notified,
        // while "a", null or "" change nothing. With mapping disabled, the stored token is reset
        // to "" whatever arrives.
        if (
            !newMappedToken.isNullOrEmpty() &&
            tokenMappingConfigs.mappedAppToken != newMappedToken &&
            tokenMappingConfigs.isTokenMappingEnabled
        ) {
            tokenMappingConfigs.mappedAppToken = newMappedToken
            // notify that the mapped token has changed
            TokenMappingSyncNotifier.notifyChanged()
        } else if (!tokenMappingConfigs.isTokenMappingEnabled) {
            tokenMappingConfigs.mappedAppToken = ""
        }
    }

    override fun start() = doFetchMappedToken()
}
