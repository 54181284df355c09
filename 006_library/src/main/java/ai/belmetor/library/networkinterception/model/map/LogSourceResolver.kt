/*
 * Turns a NetworkClient id into the LogSource code sent with a log. Variants of one client, its
 * GQL or gRPC forms, share that client's source, so CP_GRPC counts as CP rather than gRPC; any
 * unlisted id gets the unknown source.
 */
package ai.belmetor.library.networkinterception.model.map

import ai.belmetor.library.networkinterception.model.NetworkClient

/** Maps a [NetworkClient] to the [LogSource] code sent with the log. */
object LogSourceResolver {
    @JvmStatic
    fun resolve(@NetworkClient clientId: Int): Int = when (clientId) {
        NetworkClient.OKHTTP, NetworkClient.OkHTTP_GQL -> LogSource.LOG_SOURCE_OKHTTP
        NetworkClient.URL_CONNECTION -> LogSource.LOG_SOURCE_URL_CONNECTION
        NetworkClient.GRPC -> LogSource.LOG_SOURCE_GRPC
        NetworkClient.CP, NetworkClient.CP_GQL, NetworkClient.CP_GRPC -> LogSource.LOG_SOURCE_CP
        NetworkClient.MANUAL -> LogSource.LOG_SOURCE_MANUAL
        NetworkClient.WEB_VIEW, NetworkClient.WEB_VIEW_GQL -> LogSource.LOG_SOURCE_WEB_VIEWS
        else -> LogSource.LOG_SOURCE_UNKNOWN
    }
}
