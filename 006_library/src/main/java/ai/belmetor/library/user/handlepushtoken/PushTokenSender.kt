/*
 * Sends a push token to the server as a POST to /push_token carrying a push_token parameter, on
 * the calling thread through the session's network manager. The callback logs the outcome and runs
 * the optional success action only when the request succeeds.
 */
package ai.belmetor.library.user.handlepushtoken

import ai.belmetor.library.networkv2.RequestResponse
import ai.belmetor.library.networkv2.request.Request
import ai.belmetor.library.networkv2.request.RequestParameter
import ai.belmetor.library.sessionV3.di.SessionDependencies
import ai.belmetor.library.util.BelmetorSDKLogger

internal class PushTokenSender {

    private fun buildPushTokenRequest(pushToken: String): Request? {
        return Request.Builder()
            .method("POST")
            .endpoint("/push_token")
            .addParameter(RequestParameter("push_token", pushToken))
            .build()
    }

    fun sendPushToken(pushToken: String, onSuccess: Runnable?) {
        val callback = PushTokenCallback(onSuccess)
        // If the builder returns null, no request is made and onSuccess never runs.
        val req = buildPushTokenRequest(pushToken) ?: return
        SessionDependencies.getNetworkManager().doRequestOnSameThread(
            1,
            req,
            callback,
        )
    }

    class PushTokenCallback(private val onSuccess: Runnable?) :
        Request.Callbacks<RequestResponse, Throwable> {
        override fun onSucceeded(response: RequestResponse?) {
            BelmetorSDKLogger.v(
                "BELMETOR-Core",
                "Push Notification Token Send successfully ${response!!.responseCode}",
            )

            // Failure does not run this action, so a caller that waits on it sees only successful
            // sends.
            onSuccess?.run()
        }

        override fun onFailed(error: Throwable?) {
            BelmetorSDKLogger.e(
                "BELMETOR-Core",
                "Push Notification Token failed to send ${error!!.message}",
            )
        }
    }
}
