/*
 * Forwards finished network logs from the interception layer to the session replay log sink, and
 * ignores start notifications. Each created log passes through the sanitizer. A non-null result is
 * wrapped so that its JSON is built lazily. A diagnostics event keyed by client id is then
 * recorded. Any throwable is caught, reported and logged, so it never reaches the dispatcher.
 */
package ai.belmetor.library.sessionreplay.networkLog

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.logscollection.SrLogSink
import ai.belmetor.library.map.Mapper
import ai.belmetor.library.networkinterception.dispatch.NetworkLogReceiver
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.sanitize.Sanitizer
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage
import org.json.JSONObject

internal class SrNetworkLogReceiver(
    private val srLogReceiver: SrLogSink,
    private val mapper: Mapper<NetworkLogModel, JSONObject?>,
    private val sanitizer: Sanitizer<NetworkLogModel?>,
) : NetworkLogReceiver {
    override fun onNetworkRequestStarted(reference: Any) = Unit

    override fun onNetworkLogCreated(reference: Any, model: NetworkLogModel) {
        try {
            // A null result drops the log for replay; the sanitizer's result, not the raw model,
            // is what gets wrapped.
            sanitizer.sanitize(model)?.let {
                srLogReceiver(NetworkLogSrModel(it, mapper))
            }
            // Uses the raw model, so the event is counted whether or not the sanitizer kept the
            // log.
            logNetworkClientEvent(model)
        } catch (e: Throwable) {
            val errorMessage = (null as String?).constructErrorMessage(e = e)
            InstabugCore.reportError(e, errorMessage)
            BelmetorSDKLogger.e(FAILED_TO_DISPATCH_LOG, errorMessage, e)
        }
    }

    private fun logNetworkClientEvent(networkLog: NetworkLogModel) {
        IBGDiagnostics.logEvent(
            when (networkLog.clientId) {
                0 -> "sr_store_received_okhttp"
                1 -> "sr_store_received_okhttp"
                2 -> "sr_store_received_urlconnection"
                3, 6 -> "sr_store_received_grpc"
                else -> "sr_store_received_other_network_client"
            },
        )
    }

    companion object {
        private const val FAILED_TO_DISPATCH_LOG = "Failed to dispatch network log to Session replay"
    }
}
