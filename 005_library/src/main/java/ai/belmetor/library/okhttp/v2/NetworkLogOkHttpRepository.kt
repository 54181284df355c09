/*
 * Contract for log builders keyed by a call reference, opened by start, looked up by get and
 * closed by end.
 */
package ai.belmetor.library.okhttp.v2

import ai.belmetor.library.networkinterception.okhttp.model.OkHttpNetworkLogModel

interface NetworkLogOkHttpRepository {

    fun start(reference: Any, url: String): OkHttpNetworkLogModel.Builder

    fun end(reference: Any)

    fun get(reference: Any): OkHttpNetworkLogModel.Builder?
}
