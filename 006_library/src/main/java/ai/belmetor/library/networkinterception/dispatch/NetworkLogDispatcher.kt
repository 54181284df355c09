package ai.belmetor.library.networkinterception.dispatch

import ai.belmetor.library.networkinterception.model.NetworkLogModel

/**
 * Network Log Dispatcher interface.
 */
internal interface NetworkLogDispatcher {
    /**
     * Called when a network request is started.
     *
     * @param reference Unique reference of a network request.
     */
    fun onNetworkRequestStarted(reference: Any)

    /**
     * Called when a new network log is created.
     *
     * @param reference Unique reference of a network request.
     * @param model created network model.
     */
    fun onNetworkLogCreated(reference: Any, model: NetworkLogModel)
}
