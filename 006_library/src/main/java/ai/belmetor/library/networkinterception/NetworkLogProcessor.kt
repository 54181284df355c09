package ai.belmetor.library.networkinterception

import ai.belmetor.library.networkinterception.model.NetworkLogModel

/** Where every interceptor hands its captured request: sanitizes, stores and dispatches the log. */
internal interface NetworkLogProcessor {
    /** A request identified by [reference] has started. */
    fun onNetworkRequestStarted(reference: Any)

    /** The request identified by [reference] is done; [builder] holds what was captured. */
    fun processNetworkLog(reference: Any, builder: NetworkLogModel.Builder)
}
