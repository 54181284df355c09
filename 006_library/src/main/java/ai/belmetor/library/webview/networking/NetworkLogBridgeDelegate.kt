package ai.belmetor.library.webview.networking

import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.networkinterception.NetworkLogProcessor
import ai.belmetor.library.networkinterception.model.NetworkLogModel

internal class NetworkLogBridgeDelegate(
    private val processor: NetworkLogProcessor
) : NetworkLogDelegate {
    /**
     * Every message reaching here is a finished request: it is reported as started and then
     * processed at once.
     */
    override fun onNetworkLogReceived(networkLog: NetworkLogModel.Builder) {
        processor.onNetworkRequestStarted(networkLog)
        processor.processNetworkLog(networkLog, networkLog)
    }

    override fun onNetworkLogFailed(message: String) {
        IBGDiagnostics.reportNonFatalAndLog(
            Exception(message),
            message,
            "Belmetor-WebView"
        )
    }
}
