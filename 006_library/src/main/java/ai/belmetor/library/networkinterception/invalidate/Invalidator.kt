package ai.belmetor.library.networkinterception.invalidate

import ai.belmetor.library.networkinterception.model.NetworkLogModel

/** Changes the request headers to send (e.g. adds the trace headers) and notes it on the log. */
internal interface Invalidator {
    fun invalidate(headers: Map<String, String>?, networkLogBuilder: NetworkLogModel.Builder): Map<String, String>?
}
