/*
 * Builds the intercepting wrapper for a plain HTTP connection from the URL and the connection
 * already opened for it. A wrapper is built only when the provider returns an interceptor
 * delegate. The connection is then placed in an `InterceptedConnection` together with the service
 * locator's log processor, and that result is wrapped in `HttpInterceptedConnection`. A missing
 * delegate gives null, and so does any failure.
 */
package ai.belmetor.library.networkinterception.urlconnection

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.factory.ParameterizedFactory
import ai.belmetor.library.internal.servicelocator.Provider
import ai.belmetor.library.networkinterception.delegate.NetworkInterceptorDelegate
import ai.belmetor.library.networkinterception.di.NetworkInterceptionServiceLocator
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage

import java.net.HttpURLConnection
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.net.URLConnection

internal class HttpInterceptedConnectionFactory(
    private val interceptorDelegateProvider: Provider<NetworkInterceptorDelegate<OutputStream, InputStream>?>
) : ParameterizedFactory<Pair<URL, URLConnection>, HttpInterceptedConnection?> {

    /**
     * The second element must be an `HttpURLConnection`; any other type makes the cast throw,
     * which ends in the failure branch and a null result.
     */
    override fun create(type: Pair<URL, URLConnection>): HttpInterceptedConnection? = kotlin.runCatching {
        interceptorDelegateProvider.invoke()?.let { delegate ->
            HttpInterceptedConnection(
                InterceptedConnection(
                    type.first,
                    type.second as HttpURLConnection,
                    delegate,
                    NetworkInterceptionServiceLocator.getNetworkLogProcessor()
                )
            )
        }
    }.onFailure {
        // Failures are both reported and logged. The caller receives null and must handle it.
        val errorMessage = constructErrorMessage(null, it)
        InstabugCore.reportError(it, errorMessage)
        BelmetorSDKLogger.e("BELMETOR-Core", errorMessage, it)
    }.getOrNull()
}
