package ai.belmetor.library.networkinterception.urlconnection

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.networkinterception.di.NetworkInterceptionServiceLocator
import ai.belmetor.library.networkv2.utils.IBGDomainProvider
import ai.belmetor.library.transform.TransformationClass
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

import javax.net.ssl.HttpsURLConnection

/**
 * Wraps connections opened from a [URL] in delegate objects that contain our interception logic.
 */
@TransformationClass
internal object IBGUrlConnectionHandler {

    /**
     * This method is called as an entry point to our interception logic. It produces a [URLConnection] object that
     * contains our interception logic based on the passed url.
     * @param url: [URL] object passed to the [URL.openConnection] static method.
     */
    @JvmStatic
    fun openMonitoredConnection(url: URL): URLConnection {
        // The connection is opened outside runCatching, so any failure while wrapping still
        // returns this plain connection to the caller.
        val connection = url.openConnection()
        return runCatching {
            // The SDK's own feature, diagnostics and crash requests bypass interception. A
            // connection that is neither HTTP nor HTTPS gives null and falls back to the original.
            connection.takeIf { url.isIBGInternalRequest() } ?: createInterceptedConnection(connection, url)
        }.onFailure {
            val errorMessage = constructErrorMessage(null, it)
            InstabugCore.reportError(it, errorMessage)
            BelmetorSDKLogger.e("BELMETOR-Core", errorMessage, it)
        }.getOrNull() ?: connection
    }

    /**
     * Creates an intercepted connection based on the type of the connection
     * @param connection [URLConnection] object returned by the [URL.openConnection] static method.
     * @param url: [URL] object passed to the [URL.openConnection] static method.
     * @return [URLConnection] object that contains our interception logic.
     */
    private fun createInterceptedConnection(connection: URLConnection, url: URL): HttpURLConnection? = when (connection) {
        is HttpsURLConnection -> NetworkInterceptionServiceLocator.getHttpsConnectionFactory()
            .create(Pair(url, connection)) as HttpURLConnection?
        is HttpURLConnection -> NetworkInterceptionServiceLocator.getHttpConnectionFactory()
            .create(Pair(url, connection)) as HttpURLConnection?
        else -> null
    }

    /**
     * All three path checks apply only when isInstabugURL matches the host, so the same paths on
     * other hosts are intercepted.
     */
    private fun URL.isIBGInternalRequest() = isInstabugURL() && (
        isIBGFeaturesRequest() || isIBGNonFatalsRequest() || isIBGCrashesRequest()
        )

    private fun URL.isIBGFeaturesRequest() = path.contains("api/sdk/v3/features")

    private fun URL.isIBGNonFatalsRequest() = path.contains("api/sdk/v3/diagnostics")

    /**
     * This uses endsWith, unlike the contains checks, so "api/sdk/v3/crashes/1" is still
     * intercepted.
     */
    private fun URL.isIBGCrashesRequest() = path.endsWith("api/sdk/v3/crashes")

    /**
     * The host must be one of the SDK's own domains. The host may be null for some URL schemes,
     * and such URLs are treated as not internal.
     */
    private fun URL.isInstabugURL() = host?.let { host ->
        listOf(IBGDomainProvider.getInstabugDomain(), IBGDomainProvider.getAPMDomain(), IBGDomainProvider.getDiagnosticsDomain())
            .any { host.equals(it, ignoreCase = true) }
    } == true
}
