package ai.belmetor.library.webview.networking

import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.networkinterception.NetworkLogProcessor
import ai.belmetor.library.networkinterception.model.NetworkLogModel

class NetworkLogBridgeDelegate(
    private val processor: NetworkLogProcessor
) : NetworkLogDelegate {
    /**
     * Every message reaching here is reported as started and then processed at once, including
     * request_start ones.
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
