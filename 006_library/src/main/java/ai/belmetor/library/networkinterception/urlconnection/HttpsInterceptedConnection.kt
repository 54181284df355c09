/*
 * Gives callers access to the HTTPS-only settings and session details of the wrapped connection.
 * Each method reads or writes the matching property on `connectionDelegate`, so this class keeps
 * no state of its own and every value reflects the underlying `HttpsURLConnection`.
 */
package ai.belmetor.library.networkinterception.urlconnection

import ai.belmetor.library.networkinterception.NetworkLogProcessor
import ai.belmetor.library.networkinterception.delegate.NetworkInterceptorDelegate

import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.security.Principal
import java.security.cert.Certificate

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocketFactory

/**
 * Intercepted connection over an [HttpsURLConnection] that forwards the HTTPS-specific APIs
 * to the wrapped connection.
 */
internal class HttpsInterceptedConnection(
    url: URL,
    connectionDelegate: HttpsURLConnection,
    interceptorDelegate: NetworkInterceptorDelegate<OutputStream, InputStream>,
    processor: NetworkLogProcessor
) : InterceptedConnection<HttpsURLConnection>(
    url, connectionDelegate, interceptorDelegate, processor
) {

    /**
     * Session values such as the cipher suite exist only after the handshake; `HttpsURLConnection`
     * throws `IllegalStateException` if they are read before the connection is established.
     */
    fun getCipherSuite2(): String? = connectionDelegate.cipherSuite

    fun getLocalCertificates2(): Array<Certificate?>? = connectionDelegate.localCertificates

    /**
     * The wrapped connection throws this exception when the peer has not been verified, and the
     * exception propagates unchanged to the caller.
     */
    @Throws(SSLPeerUnverifiedException::class)
    fun getServerCertificates2(): Array<Certificate?>? = connectionDelegate.serverCertificates

    @Throws(SSLPeerUnverifiedException::class)
    fun getPeerPrincipal2(): Principal? = connectionDelegate.peerPrincipal

    fun getLocalPrincipal2(): Principal? = connectionDelegate.localPrincipal

    /**
     * `HttpsURLConnection` rejects a null verifier with `IllegalArgumentException`; the setting
     * must be made before connecting to affect the handshake.
     */
    fun setHostnameVerifier2(v: HostnameVerifier?) {
        connectionDelegate.hostnameVerifier = v
    }

    fun getHostnameVerifier2(): HostnameVerifier? = connectionDelegate.hostnameVerifier

    /**
     * As with the verifier, a null factory is rejected by the wrapped connection, and the factory
     * must be set before the connection is opened.
     */
    fun setSSLSocketFactory2(sf: SSLSocketFactory?) {
        connectionDelegate.sslSocketFactory = sf
    }

    fun getSSLSocketFactory2(): SSLSocketFactory? = connectionDelegate.sslSocketFactory
}
