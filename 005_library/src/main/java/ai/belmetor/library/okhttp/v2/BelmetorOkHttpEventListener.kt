/*
 * Wraps an OkHttp EventListener so that each lifecycle callback goes first to an optional delegate
 * and then, for most events, to a shared OkHttpEventRepository taken from ServiceLocator. Delegate
 * failures are logged and rethrown, so when a delegate throws, the repository is not told about
 * that event. The nested Factory builds one listener per call around whatever listener the wrapped
 * factory produced. It returns that listener unchanged if its composite chain already holds one of
 * these listeners, so no call is recorded twice. The repository is looked up lazily on the first
 * recorded event, so ServiceLocator.eventsRepository must be set before any call starts.
 */
package ai.belmetor.library.okhttp.v2

import ai.belmetor.library.common.composition.Composite
import ai.belmetor.library.common.composition.nextChild
import ai.belmetor.library.okhttp.v2.di.ServiceLocator
import ai.belmetor.library.util.BelmetorSDKLogger
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.HttpUrl
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

internal class BelmetorOkHttpEventListener @JvmOverloads constructor(
    private val delegate: EventListener? = null,
) : EventListener(), Composite<EventListener> {

    /**
     * Resolved on first use rather than at construction. If the locator still holds null at that
     * moment, the !! throws inside an OkHttp callback.
     */
    private val eventsRepository: OkHttpEventRepository by lazy { ServiceLocator.eventsRepository!! }

    /**
     * Exposes the delegate as the next link, so Factory's chain walk can look past this wrapper.
     */
    override fun child(): EventListener? = delegate

    override fun callStart(call: Call) {
        // The delegate always runs before the repository. If it throws, the exception leaves this
        // method before the repository line below runs. Every callback here follows the same
        // order.
        delegate?.let { runLoggingAndReThrow(it) { it.callStart(call) } }
        call.let(eventsRepository::callStart)
    }

    override fun callFailed(call: Call, ioe: IOException) {
        delegate?.let { runLoggingAndReThrow(it) { it.callFailed(call, ioe) } }
        call.let(eventsRepository::callFailed)
    }

    override fun callEnd(call: Call) {
        delegate?.let { runLoggingAndReThrow(it) { it.callEnd(call) } }
        call.let(eventsRepository::callEnd)
    }

    override fun dnsStart(call: Call, domainName: String) {
        delegate?.let { runLoggingAndReThrow(it) { it.dnsStart(call, domainName) } }
        call.let(eventsRepository::dnsStart)
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        delegate?.let { runLoggingAndReThrow(it) { it.dnsEnd(call, domainName, inetAddressList) } }
        call.let(eventsRepository::dnsEnd)
    }

    /**
     * Only forwarded: cancellation is not recorded in the repository.
     */
    override fun canceled(call: Call) {
        delegate?.let { runLoggingAndReThrow(it) { it.canceled(call) } }
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        delegate?.let { runLoggingAndReThrow(it) { it.connectStart(call, inetSocketAddress, proxy) } }
        call.let(eventsRepository::connectStart)
    }

    /**
     * The repository gets only the call; the address, proxy, protocol and exception stay with the
     * delegate.
     */
    override fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException) {
        delegate?.let { runLoggingAndReThrow(it) { it.connectFailed(call, inetSocketAddress, proxy, protocol, ioe) } }
        call.let(eventsRepository::connectFailed)
    }

    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
        delegate?.let { runLoggingAndReThrow(it) { it.connectEnd(call, inetSocketAddress, proxy, protocol) } }
        call.let(eventsRepository::connectEnd)
    }

    /**
     * Connection acquire and release events are forwarded but not recorded.
     */
    override fun connectionAcquired(call: Call, connection: Connection) {
        delegate?.let { runLoggingAndReThrow(it) { it.connectionAcquired(call, connection) } }
    }

    override fun connectionReleased(call: Call, connection: Connection) {
        delegate?.let { runLoggingAndReThrow(it) { it.connectionReleased(call, connection) } }
    }

    override fun secureConnectStart(call: Call) {
        delegate?.let { runLoggingAndReThrow(it) { it.secureConnectStart(call) } }
        call.let(eventsRepository::secureConnectStart)
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        delegate?.let { runLoggingAndReThrow(it) { it.secureConnectEnd(call, handshake) } }
        call.let(eventsRepository::secureConnectEnd)
    }

    /**
     * Proxy selection events are forwarded but not recorded.
     */
    override fun proxySelectStart(call: Call, url: HttpUrl) {
        delegate?.let { runLoggingAndReThrow(it) { it.proxySelectStart(call, url) } }
    }

    override fun proxySelectEnd(call: Call, url: HttpUrl, proxies: List<Proxy>) {
        delegate?.let { runLoggingAndReThrow(it) { it.proxySelectEnd(call, url, proxies) } }
    }

    override fun requestHeadersStart(call: Call) {
        delegate?.let { runLoggingAndReThrow(it) { it.requestHeadersStart(call) } }
        call.let(eventsRepository::requestHeadersStart)
    }

    override fun requestHeadersEnd(call: Call, request: Request) {
        delegate?.let { runLoggingAndReThrow(it) { it.requestHeadersEnd(call, request) } }
        call.let(eventsRepository::requestHeadersEnd)
    }

    override fun requestBodyStart(call: Call) {
        delegate?.let { runLoggingAndReThrow(it) { it.requestBodyStart(call) } }
        call.let(eventsRepository::requestBodyStart)
    }

    /**
     * byteCount is passed only to the delegate; the repository sees just the call.
     */
    override fun requestBodyEnd(call: Call, byteCount: Long) {
        delegate?.let { runLoggingAndReThrow(it) { it.requestBodyEnd(call, byteCount) } }
        call.let(eventsRepository::requestBodyEnd)
    }

    override fun requestFailed(call: Call, ioe: IOException) {
        delegate?.let { runLoggingAndReThrow(it) { it.requestFailed(call, ioe) } }
        call.let(eventsRepository::requestFailed)
    }

    override fun responseHeadersStart(call: Call) {
        delegate?.let { runLoggingAndReThrow(it) { it.responseHeadersStart(call) } }
        call.let(eventsRepository::responseHeadersStart)
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        delegate?.let { runLoggingAndReThrow(it) { it.responseHeadersEnd(call, response) } }
        call.let(eventsRepository::responseHeadersEnd)
    }

    override fun responseBodyStart(call: Call) {
        delegate?.let { runLoggingAndReThrow(it) { it.responseBodyStart(call) } }
        call.let(eventsRepository::responseBodyStart)
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        delegate?.let { runLoggingAndReThrow(it) { it.responseBodyEnd(call, byteCount) } }
        call.let(eventsRepository::responseBodyEnd)
    }

    override fun responseFailed(call: Call, ioe: IOException) {
        delegate?.let { runLoggingAndReThrow(it) { it.responseFailed(call, ioe) } }
        call.let(eventsRepository::responseFailed)
    }

    /**
     * This and the three cache callbacks below are forwarded only, with no repository entry.
     */
    override fun satisfactionFailure(call: Call, response: Response) {
        delegate?.let { runLoggingAndReThrow(it) { it.satisfactionFailure(call, response) } }
    }

    override fun cacheConditionalHit(call: Call, cachedResponse: Response) {
        delegate?.let { runLoggingAndReThrow(it) { it.cacheConditionalHit(call, cachedResponse) } }
    }

    override fun cacheHit(call: Call, response: Response) {
        delegate?.let { runLoggingAndReThrow(it) { it.cacheHit(call, response) } }
    }

    override fun cacheMiss(call: Call) {
        delegate?.let { runLoggingAndReThrow(it) { it.cacheMiss(call) } }
    }

    /**
     * Catches every Throwable, including Errors, logs it under TAG and rethrows the same instance.
     * The caller therefore sees the delegate's failure unchanged, and the only added effect is the
     * log line.
     */
    private fun <T> runLoggingAndReThrow(target: T, run: (T) -> Unit) {
        try {
            run(target)
        } catch (throwable: Throwable) {
            BelmetorSDKLogger.e(TAG, "Error while delegating OkHttpEvent", throwable)
            throw throwable
        }
    }

    /**
     * With no delegateFactory, every call gets a listener that forwards nothing and only records
     * events.
     */
    internal class Factory @JvmOverloads constructor(
        private val delegateFactory: EventListener.Factory? = null,
    ) : EventListener.Factory, Composite<EventListener.Factory> {

        override fun child(): EventListener.Factory? = delegateFactory

        /**
         * Worked cases: a null delegateFactory gives a null delegate, so the result is a bare
         * wrapper. A plain third-party listener is wrapped. A listener that is already ours, or a
         * composite whose chain reaches ours, is returned as is.
         */
        override fun create(call: Call): EventListener {
            val delegate = delegateFactory?.create(call)
            // Wrapping a chain that already records would nest two recorders, and every event
            // would then reach the repository twice.
            if (delegate != null && delegate.shouldSkipWrapping()) {
                return delegate
            }
            return BelmetorOkHttpEventListener(delegate)
        }

        // True when this listener, or any listener down its composite chain, is already ours.
        private fun EventListener.shouldSkipWrapping(): Boolean {
            return when (this) {
                is BelmetorOkHttpEventListener -> true
                is Composite<*> -> {
                    // The walk starts at the listener itself, so a composite that is also ours is
                    // found at once.
                    var current: Any? = this
                    var containsBelmetorListener = false

                    // The loop ends on the first match or when the chain runs out and yields null.
                    while (current != null) {
                        if (current is BelmetorOkHttpEventListener) {
                            containsBelmetorListener = true
                            break
                        }

                        // Advances one link down the chain. For this class that link is the
                        // delegate that child() returns.
                        current = current.nextChild()
                    }

                    // Stays false when the whole chain was walked without finding one of our
                    // listeners.
                    containsBelmetorListener
                }

                else -> false
            }
        }
    }

    companion object {

        /**
         * Log tag used by runLoggingAndReThrow when a delegate callback fails.
         */
        private const val TAG = "BelmetorOkhttpEventListener"
    }
}
