/*
 * Defines how a request is executed, with an optional per-call interceptor and offline behavior,
 * and the factory that builds the default client. DefaultHttpClientFactory.create places baseUrl
 * and the decorator in an HttpClientConfig and builds an HmacRequestSigner from secret, appToken
 * and clock. The executor also receives the connectivity monitor, a new HttpConnectionFactory, the
 * logger and diagnostics.
 */
package ai.belmetor.core.networking

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.platform.Clock
import ai.belmetor.core.sdklogger.ILogger

/**
 * Executes an [HttpRequest] and returns its [HttpResponse], optionally with a
 * per-call decorator and offline behavior.
 */
@OptIn(InternalCoreApi::class)
public interface HttpClient {
    public fun execute(
        request: HttpRequest,
        decorator: RequestInterceptor? = null,
        offlineBehavior: OfflineBehavior? = null,
    ): HttpResponse

    /**
     * Default [HttpClientFactory] — produces a [NetworkRequestExecutor]
     * wired with [HttpConnectionFactory] + [HmacRequestSigner].
     */
    @InternalCoreApi
    public class DefaultHttpClientFactory : HttpClientFactory {
        /**
         * Each call builds a fresh config, signer and connection factory, so clients made here
         * share no state. The signer keeps its default SecureRandom nonce source.
         */
        override fun create(
            baseUrl: String,
            appToken: String,
            secret: String,
            clock: Clock,
            connectivity: NetworkMonitor,
            logger: ILogger,
            diagnostics: DiagnosticsRecorder,
            decorator: RequestInterceptor,
        ): HttpClient =
            NetworkRequestExecutor(
                config = HttpClientConfig(baseUrl, decorator),
                signer =
                    HmacRequestSigner(
                        secret = secret,
                        appToken = appToken,
                        clock = clock,
                    ),
                connectivity = connectivity,
                connectionFactory = HttpConnectionFactory(),
                logger = logger,
                diagnostics = diagnostics,
            )
    }

    /**
     * Factory for constructing per-product [HttpClient] instances.
     */
    @InternalCoreApi
    public interface HttpClientFactory {
        public fun create(
            baseUrl: String,
            appToken: String,
            secret: String,
            clock: Clock,
            connectivity: NetworkMonitor,
            logger: ILogger,
            diagnostics: DiagnosticsRecorder,
            decorator: RequestInterceptor,
        ): HttpClient
    }
}
