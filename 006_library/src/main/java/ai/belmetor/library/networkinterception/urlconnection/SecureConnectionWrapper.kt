/*
 * Presents an intercepted HTTPS connection to the app as an ordinary HttpsURLConnection, the TLS
 * counterpart of the plain HTTP wrapper. Calls that send the request or read the response go
 * through HttpsInterceptedConnection's `…2` methods, and so does every TLS query and setting.
 * Plain request settings and configuration go straight to the wrapped HttpsURLConnection. State
 * lives on the wrapped connection: the overridden methods read it there rather than from this
 * object's inherited fields.
 */
package ai.belmetor.library.networkinterception.urlconnection

import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.security.Permission
import java.security.Principal
import java.security.cert.Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

/** The [HttpsURLConnection] the app gets: forwards to the wrapped connection through [connection], TLS included. */
internal class SecureConnectionWrapper(
    private val connection: HttpsInterceptedConnection,
) : HttpsURLConnection(connection.connectionDelegate.url) {
    /**
     * Read through connection on each use, so the wrapper always acts on the connection the
     * interception holds, not on a copy of its own.
     */
    private val delegate: HttpsURLConnection get() = connection.connectionDelegate

    /**
     * Connect and disconnect are where a request is sent or ended, so both go through the
     * interception rather than straight to the wrapped connection.
     */
    override fun connect() = connection.connect2()
    override fun disconnect() = connection.disconnect2()
    override fun usingProxy(): Boolean = delegate.usingProxy()
    /**
     * Body streams come from the interception, which can hand back a capturing stream in place of
     * the wrapped one; the error stream is null when there is no error body.
     */
    override fun getOutputStream(): OutputStream = connection.getOutputStream2()
    override fun getInputStream(): InputStream = connection.getInputStream2()
    override fun getErrorStream(): InputStream? = connection.getErrorStream2()
    /**
     * These accessors make a standard connection connect and read its response, so each goes
     * through response2 with a lambda that reads the value from the wrapped connection, e.g.
     * getResponseCode passes it.responseCode.
     */
    override fun getResponseCode(): Int = connection.response2 { it.responseCode }
    override fun getResponseMessage(): String? = connection.response2 { it.responseMessage }
    override fun getHeaderField(name: String?): String? = connection.response2 { it.getHeaderField(name) }
    override fun getHeaderField(n: Int): String? = connection.response2 { it.getHeaderField(n) }
    override fun getHeaderFieldKey(n: Int): String? = connection.response2 { it.getHeaderFieldKey(n) }
    override fun getHeaderFields(): Map<String?, List<String>> = connection.response2 { it.headerFields }
    override fun getHeaderFieldInt(name: String?, default: Int): Int = connection.response2 { it.getHeaderFieldInt(name, default) }
    override fun getHeaderFieldLong(name: String?, default: Long): Long = connection.response2 { it.getHeaderFieldLong(name, default) }
    override fun getHeaderFieldDate(name: String?, default: Long): Long = connection.response2 { it.getHeaderFieldDate(name, default) }
    override fun getContentType(): String? = connection.response2 { it.contentType }
    override fun getContentLength(): Int = connection.response2 { it.contentLength }
    override fun getContentLengthLong(): Long = connection.response2 { it.contentLengthLong }
    override fun getContentEncoding(): String? = connection.response2 { it.contentEncoding }
    override fun getDate(): Long = connection.response2 { it.date }
    override fun getExpiration(): Long = connection.response2 { it.expiration }
    override fun getLastModified(): Long = connection.response2 { it.lastModified }
    override fun getContent(): Any? = connection.response2 { it.content }
    override fun getContent(classes: Array<Class<*>>): Any? = connection.response2 { it.getContent(classes) }
    /**
     * Request settings need no interception and are read and written on the wrapped connection
     * directly; as with any HttpURLConnection, they are meant to be set before connecting.
     */
    override fun getRequestMethod(): String = delegate.requestMethod
    override fun setRequestMethod(method: String?) {
        delegate.requestMethod = method
    }
    override fun setRequestProperty(key: String?, value: String?) = delegate.setRequestProperty(key, value)
    override fun addRequestProperty(key: String?, value: String?) = delegate.addRequestProperty(key, value)
    override fun getRequestProperty(key: String?): String? = delegate.getRequestProperty(key)
    override fun getRequestProperties(): Map<String, List<String>> = delegate.requestProperties
    override fun setDoInput(doinput: Boolean) {
        delegate.doInput = doinput
    }
    override fun getDoInput(): Boolean = delegate.doInput
    override fun setDoOutput(dooutput: Boolean) {
        delegate.doOutput = dooutput
    }
    override fun getDoOutput(): Boolean = delegate.doOutput
    override fun setUseCaches(usecaches: Boolean) {
        delegate.useCaches = usecaches
    }
    override fun getUseCaches(): Boolean = delegate.useCaches
    override fun setDefaultUseCaches(defaultusecaches: Boolean) {
        delegate.defaultUseCaches = defaultusecaches
    }
    override fun getDefaultUseCaches(): Boolean = delegate.defaultUseCaches
    override fun setIfModifiedSince(ifmodifiedsince: Long) {
        delegate.ifModifiedSince = ifmodifiedsince
    }
    override fun getIfModifiedSince(): Long = delegate.ifModifiedSince
    override fun setAllowUserInteraction(allowuserinteraction: Boolean) {
        delegate.allowUserInteraction = allowuserinteraction
    }
    override fun getAllowUserInteraction(): Boolean = delegate.allowUserInteraction
    override fun setConnectTimeout(timeout: Int) {
        delegate.connectTimeout = timeout
    }
    override fun getConnectTimeout(): Int = delegate.connectTimeout
    override fun setReadTimeout(timeout: Int) {
        delegate.readTimeout = timeout
    }
    override fun getReadTimeout(): Int = delegate.readTimeout
    override fun setInstanceFollowRedirects(followRedirects: Boolean) {
        delegate.instanceFollowRedirects = followRedirects
    }
    override fun getInstanceFollowRedirects(): Boolean = delegate.instanceFollowRedirects
    /**
     * Streaming modes are set on the wrapped connection and shape how the body written through
     * getOutputStream is sent.
     */
    override fun setChunkedStreamingMode(chunklen: Int) = delegate.setChunkedStreamingMode(chunklen)
    override fun setFixedLengthStreamingMode(contentLength: Int) = delegate.setFixedLengthStreamingMode(contentLength)
    override fun setFixedLengthStreamingMode(contentLength: Long) = delegate.setFixedLengthStreamingMode(contentLength)
    /**
     * These describe the wrapped connection, not the wrapper.
     */
    override fun getURL(): URL = delegate.url
    override fun getPermission(): Permission = delegate.permission
    override fun toString(): String = delegate.toString()
    /**
     * TLS details go through connection, not the delegate. Under the HttpsURLConnection contract,
     * the cipher suite, certificates and principals are available only once the connection is
     * established; earlier calls throw IllegalStateException.
     */
    override fun getCipherSuite(): String? = connection.getCipherSuite2()
    override fun getLocalCertificates(): Array<Certificate?>? = connection.getLocalCertificates2()
    override fun getServerCertificates(): Array<Certificate?>? = connection.getServerCertificates2()
    override fun getPeerPrincipal(): Principal? = connection.getPeerPrincipal2()
    override fun getLocalPrincipal(): Principal? = connection.getLocalPrincipal2()
    /**
     * The hostname verifier and socket factory are meant to be set before connecting, because the
     * standard contract applies them when the secure socket is created; both also go through
     * connection.
     */
    override fun setHostnameVerifier(v: HostnameVerifier?) = connection.setHostnameVerifier2(v)
    override fun getHostnameVerifier(): HostnameVerifier? = connection.getHostnameVerifier2()
    override fun setSSLSocketFactory(sf: SSLSocketFactory?) = connection.setSSLSocketFactory2(sf)
    override fun getSSLSocketFactory(): SSLSocketFactory? = connection.getSSLSocketFactory2()
}
