package ai.belmetor.library.webview.networking

import ai.belmetor.library.networkinterception.model.NetworkLogModel

/** Takes what the WebView network monitor script reports: parsed logs, or failure texts. */
interface NetworkLogDelegate {
    fun onNetworkLogReceived(networkLog: NetworkLogModel.Builder)

    fun onNetworkLogFailed(message: String)
}
