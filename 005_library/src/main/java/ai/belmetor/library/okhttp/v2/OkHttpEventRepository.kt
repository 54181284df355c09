package ai.belmetor.library.okhttp.v2

import okhttp3.Call

/**
 * This repository is responsible for watching the OkHttp events.
 */
internal interface OkHttpEventRepository {
    /**
     * This method gets called when [reference] is about to be made to the server.
     */
    fun callStart(reference: okhttp3.Call)

    /**
     * This method gets called before a DNS query for [reference]
     * is made to get the IP's of the server.
     */
    fun dnsStart(reference: okhttp3.Call)

    /**
     * This method gets called after the DNS query for [reference]
     * has finished.
     */
    fun dnsEnd(reference: okhttp3.Call)

    /**
     * This method gets called when a TCP connection/TCP handshake is started
     * to the server [Call] is connecting to
     */
    fun connectStart(reference: okhttp3.Call)

    /**
     * This method gets called when [okhttp3.Call] origin is `https`
     * the time taken by TLS handshake starts from this point
     */
    fun secureConnectStart(reference: okhttp3.Call)

    /**
     * This method gets called when [okhttp3.Call] origin is `https` (in general).
     * the time taken by TLS handshake ends in here
     */
    fun secureConnectEnd(reference: okhttp3.Call)

    /**
     * This method gets called when TCP connection/TCP handshake ended successfully
     */
    fun connectEnd(reference: okhttp3.Call)

    /**
     * This method gets called when TCP connection/TCP handshake failed
     */
    fun connectFailed(reference: okhttp3.Call)

    /**
     * This method gets called when request headers are ready
     * and about to be sent
     */
    fun requestHeadersStart(reference: okhttp3.Call)

    /**
     * This method gets called after request headers sent successfully
     */
    fun requestHeadersEnd(reference: okhttp3.Call)

    /**
     * This method gets called before sending request body.
     */
    fun requestBodyStart(reference: okhttp3.Call)

    /**
     * This method gets called after sending a body of request successfully
     */
    fun requestBodyEnd(reference: okhttp3.Call)

    /**
     * This method gets called when the request failed on the way
     * to the server.
     */
    fun requestFailed(reference: okhttp3.Call)

    /**
     * This method gets called before receiving response headers
     * From the server
     */
    fun responseHeadersStart(reference: okhttp3.Call)

    /**
     * This method gets called after response headers arrived successfully
     * from the server
     */
    fun responseHeadersEnd(reference: okhttp3.Call)

    /**
     * This method is called at the start of loading a response body.
     */
    fun responseBodyStart(reference: okhttp3.Call)

    /**
     * This method is called at the end of loading a response body.
     */
    fun responseBodyEnd(reference: okhttp3.Call)

    /**
     * This method gets called when response
     * receiving failed
     */
    fun responseFailed(reference: okhttp3.Call)

    /**
     * This method gets called when call ended successfully
     */
    fun callEnd(reference: okhttp3.Call)

    /**
     * This method gets called when call ended unsuccessfully
     */
    fun callFailed(reference: okhttp3.Call)
}
