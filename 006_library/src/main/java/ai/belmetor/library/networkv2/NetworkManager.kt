/*
 * Runs the SDK's own requests over HttpURLConnection and reports each outcome both to the caller's
 * callbacks and to network diagnostics. doRequest only queues the work on an IO pool ordered by
 * feature. doRequestOnSameThread picks a manager by type, builds and reads the connection, and
 * turns exceptions and codes from 400 up into failures.
 */
package ai.belmetor.library.networkv2

import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.networkv2.connection.FileDownloadConnectionManager
import ai.belmetor.library.networkv2.connection.NormalConnectionManager
import ai.belmetor.library.networkv2.request.Request
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.threading.PoolProvider

/** [INetworkManager] over HttpURLConnection; request outcomes are counted by network diagnostics. */
class NetworkManager : INetworkManager {

    override fun doRequest(
        feature: String,
        type: Int,
        request: Request,
        callbacks: Request.Callbacks<RequestResponse, Throwable>,
    ) {
        // The order key is per feature, e.g. feature "crashes" gives "network-requests-crashes".
        PoolProvider.postOrderedIOTask("$ORDER_KEY_PREFIX$feature") {
            try {
                doRequestOnSameThread(type, request, callbacks)
            } catch (t: Throwable) {
                BelmetorSDKLogger.e(TAG, "Handling the response of $request failed: ${t.message}", t)
            }
        }
    }

    override fun doRequestOnSameThread(
        type: Int,
        request: Request,
        callbacks: Request.Callbacks<RequestResponse, Throwable>,
    ) {
        val response = try {
            // Type 3 uses the file download manager; any other type, unknown ones included, uses
            // the normal one.
            val connectionManager = if (type == 3) FileDownloadConnectionManager() else NormalConnectionManager()
            connectionManager.handleResponse(connectionManager.create(request, type), request)
        } catch (e: Exception) {
            BelmetorSDKLogger.e(TAG, "$request failed: ${e.message}")
            CoreServiceLocator.getNetworkDiagnosticsManager().onRequestFailed()
            callbacks.onFailed(e)
            return
        }
        if (response.responseCode >= 400) {
            BelmetorSDKLogger.d(TAG, "$request got error code ${response.responseCode}")
            CoreServiceLocator.getNetworkDiagnosticsManager().onRequestFailed()
            callbacks.onFailed(errorOf(response))
        } else {
            CoreServiceLocator.getNetworkDiagnosticsManager().onRequestSucceeded()
            callbacks.onSucceeded(response)
        }
    }

    private fun errorOf(response: RequestResponse): Throwable {
        val body = response.responseBody as? String
        // If the 429 body is missing or does not parse, a RateLimitedException built with 0 is
        // still returned.
        return if (response.responseCode == 429) {
            runCatching { RateLimitedException.fromResponse(body) }.getOrElse { RateLimitedException(0) }
        } else {
            RequestException(response.responseCode, body.orEmpty())
        }
    }

    private companion object {
        const val TAG = "BELMETOR-Core"
        const val ORDER_KEY_PREFIX = "network-requests-"
    }
}
