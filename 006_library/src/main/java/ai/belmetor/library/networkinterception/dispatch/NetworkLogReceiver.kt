package ai.belmetor.library.networkinterception.dispatch

import ai.belmetor.library.networkinterception.model.NetworkLogModel

internal interface NetworkLogReceiver {
    /**
     * Called when a network request is started.
     * @param reference unique reference of network request
     */
    fun onNetworkRequestStarted(reference: Any)

    /**
     * Called when a network log has been created for the request identified by reference.
     */
    fun onNetworkLogCreated(reference: Any, model: NetworkLogModel)
}
