/*
 * Builds the network interception graph lazily around one shared configuration object. The
 * broadcaster, trace id factory, header invalidator, processor and both delegates are each created
 * on first use and then reused. Interceptors reach a delegate through a Provider that re-checks
 * the backend's V2 state on every call, so a flag change applies without rebuilding anything.
 * Captured logs go to the processor, which takes a freshly built sanitizer list for each log and
 * then stores, counts and broadcasts the result.
 */
package ai.belmetor.library.networkinterception.di

import ai.belmetor.library.featuresflags.configs.FeatureFlagsConfigs
import ai.belmetor.library.internal.crossplatform.CoreFeaturesProvider
import ai.belmetor.library.internal.crossplatform.CrossPlatformConfigurationsProvider
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.internal.servicelocator.Provider
import ai.belmetor.library.internal.sharedpreferences.corePrefFactory
import ai.belmetor.library.networkinterception.ExternalNetworkInterceptionConfig
import ai.belmetor.library.networkinterception.NetworkLogProcessor
import ai.belmetor.library.networkinterception.NetworkLogProcessorImpl
import ai.belmetor.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import ai.belmetor.library.networkinterception.config.NetworkInterceptionConfig
import ai.belmetor.library.networkinterception.config.NetworkInterceptionConfigHandler
import ai.belmetor.library.networkinterception.config.NetworkInterceptionDefaults
import ai.belmetor.library.networkinterception.delegate.NetworkInterceptorDelegate
import ai.belmetor.library.networkinterception.delegate.NetworkInterceptorDelegateImpl
import ai.belmetor.library.networkinterception.delegate.Utf8CodePointEvaluator
import ai.belmetor.library.networkinterception.delegate.extract.CapturingInputStreamFactory
import ai.belmetor.library.networkinterception.delegate.extract.CapturingOutputStreamFactory
import ai.belmetor.library.networkinterception.delegate.extract.ImmediateInputStreamExtractor
import ai.belmetor.library.networkinterception.delegate.extract.InputStreamWrapperExtractor
import ai.belmetor.library.networkinterception.delegate.extract.OutputStreamWrapperExtractor
import ai.belmetor.library.networkinterception.delegate.validate.PlainTextBodyValidator
import ai.belmetor.library.networkinterception.delegate.validate.RequestBodyValidator
import ai.belmetor.library.networkinterception.delegate.validate.ResponseBodyValidator
import ai.belmetor.library.networkinterception.dispatch.NetworkLogReceiverBroadcaster
import ai.belmetor.library.networkinterception.dispatch.NetworkLogReceiverRegistry
import ai.belmetor.library.networkinterception.externaltrace.ExternalTraceHeadersMerger
import ai.belmetor.library.networkinterception.externaltrace.ExternalTraceSanitizer
import ai.belmetor.library.networkinterception.externaltrace.W3CExternalTraceIdInfoFactory
import ai.belmetor.library.networkinterception.externaltrace.W3CTraceParentProvider
import ai.belmetor.library.networkinterception.invalidate.CompositeInvalidator
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.networkinterception.model.map.NetworkLogJsonMapper
import ai.belmetor.library.networkinterception.model.map.NetworkLogModelFiller
import ai.belmetor.library.networkinterception.model.map.NetworkLogSnapshotMapper
import ai.belmetor.library.networkinterception.okhttp.delegate.validate.OkHttpContentEncodingValidator
import ai.belmetor.library.networkinterception.okhttp.delegate.validate.V2OkHttpValidator
import ai.belmetor.library.networkinterception.sanitization.BodySizeSanitizer
import ai.belmetor.library.networkinterception.sanitization.BodyStrippingSanitizer
import ai.belmetor.library.networkinterception.sanitization.BuilderMaskingSanitizer
import ai.belmetor.library.networkinterception.sanitization.InstabugDomainSanitizer
import ai.belmetor.library.networkinterception.sanitization.NetworkLogSanitizer
import ai.belmetor.library.networkinterception.urlconnection.HttpInterceptedConnectionFactory
import ai.belmetor.library.networkinterception.urlconnection.HttpsInterceptedConnectionFactory
import ai.belmetor.library.networkinterception.urlconnection.delegate.validate.Flag2GatedValidator
import ai.belmetor.library.networkinterception.urlconnection.delegate.validate.Flag4GatedValidator
import ai.belmetor.library.networkv2.utils.IBGDomainProvider
import ai.belmetor.library.sanitize.Sanitizer
import ai.belmetor.library.util.TimeUtils
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/** The network interception graph: configuration, the log pipeline and the interceptors' delegates. */
internal object NetworkInterceptionServiceLocator {
    /** Bytes of a body checked for plain text before it is captured. */
    private const val PLAIN_TEXT_SAMPLE_SIZE_BYTES = 512

    /**
     * Every sanitizer, validator, extractor, the trace id factory and the config handler below
     * receive this one instance, so they all read the same state.
     */
    private val config: IBGNetworkInterceptionConfigurationProvider by lazy {
        NetworkInterceptionConfig(corePrefFactory())
    }

    @JvmStatic
    fun getConfigurationProvider(): IBGNetworkInterceptionConfigurationProvider = config

    /**
     * One object plays two roles: it is the dispatcher the processor hands logs to and the
     * registry features add receivers to. A receiver registered through
     * getNetworkLogReceiverRegistry therefore gets what the processor dispatches.
     */
    private val broadcaster by lazy { NetworkLogReceiverBroadcaster() }

    /** Features add the receivers of the logs they keep here. */
    @JvmStatic
    fun getNetworkLogReceiverRegistry(): NetworkLogReceiverRegistry = broadcaster

    /** W3C `traceparent` from the current epoch second and a random id. */
    private val w3cExternalTraceIdInfoFactory by lazy {
        // The id lambda draws from 1 up to, but not including, Int.MAX_VALUE, so it is never zero
        // or negative. The time lambda truncates, so 5999 ms gives 5 s. The request header merger
        // and ExternalTraceSanitizer share this one factory.
        W3CExternalTraceIdInfoFactory(
            config,
            W3CTraceParentProvider(
                { TimeUnit.MILLISECONDS.toSeconds(TimeUtils.currentTimeMillis()) },
                { Random.nextInt(1, Int.MAX_VALUE) },
            ),
        )
    }

    /**
     * Both delegates get this same invalidator, which wraps a single ExternalTraceHeadersMerger
     * built on the shared trace id factory.
     */
    private val requestHeadersInvalidator by lazy {
        CompositeInvalidator(listOf(ExternalTraceHeadersMerger(w3cExternalTraceIdInfoFactory)))
    }

    /** Built for each log, so backend changes of the masking keys apply to the next one. */
    private fun getNetworkLogSanitizers(): List<Sanitizer<NetworkLogModel.Builder>> = listOf(
        ExternalTraceSanitizer(config, w3cExternalTraceIdInfoFactory),
        InstabugDomainSanitizer(
            setOf(IBGDomainProvider.getInstabugDomain(), IBGDomainProvider.getAPMDomain(), IBGDomainProvider.getDiagnosticsDomain()),
            config,
        ),
        NetworkLogSanitizer(
            { ExternalNetworkInterceptionConfig.networkLogListener },
            NetworkLogSnapshotMapper(),
            NetworkLogModelFiller(),
            config,
        ),
        BuilderMaskingSanitizer(
            NetworkInterceptionDefaults.defaultAutoMaskingHeaderKeys() + config.autoMaskingBEHeaderKeys,
            NetworkInterceptionDefaults.defaultAutoMaskingQueryKeys() + config.autoMaskingBEQueryKeys,
            config,
        ),
        BodyStrippingSanitizer(config),
        BodySizeSanitizer(config),
    )

    /**
     * The processor is given getNetworkLogSanitizers as a function, so each log runs a new list in
     * a fixed order: trace, own domains, listener, masking, body stripping, then body size. A null
     * from any step skips the rest. The masking sets join the defaults with the backend's current
     * keys. Data stores and the diagnostics manager are also looked up for each log.
     */
    private val processor: NetworkLogProcessor by lazy {
        NetworkLogProcessorImpl(
            ::getNetworkLogSanitizers,
            broadcaster,
            { CoreServiceLocator.getDataStores() },
            { CoreServiceLocator.getNetworkDiagnosticsManager() },
            NetworkLogJsonMapper(),
        )
    }

    @JvmStatic
    fun getNetworkLogProcessor(): NetworkLogProcessor = processor

    /**
     * The app writes request bodies to an OutputStream and reads responses from an InputStream, so
     * capturing stream factories wrap both sides. The evaluator is passed as a constructor
     * reference, which lets the factory create new ones when it needs them.
     */
    private val urlConnectionDelegate: NetworkInterceptorDelegate<OutputStream, InputStream> by lazy {
        NetworkInterceptorDelegateImpl(
            requestHeadersInvalidator,
            Flag2GatedValidator(RequestBodyValidator(config), config),
            Flag4GatedValidator(ResponseBodyValidator(config), config),
            OutputStreamWrapperExtractor(
                CapturingOutputStreamFactory(config, PLAIN_TEXT_SAMPLE_SIZE_BYTES, ::Utf8CodePointEvaluator),
            ),
            InputStreamWrapperExtractor(
                CapturingInputStreamFactory(config, PLAIN_TEXT_SAMPLE_SIZE_BYTES, ::Utf8CodePointEvaluator),
            ),
        )
    }

    /** The URLConnection delegate, or null while the backend keeps the V2 URLConnection interceptor off. */
    private val urlConnectionDelegateProvider = Provider<NetworkInterceptorDelegate<OutputStream, InputStream>?> {
        // The receiver of takeIf is evaluated first, so the lazy delegate is built on the first
        // call even while the interceptor is off. The state is checked again on every invoke.
        urlConnectionDelegate.takeIf {
            config.isV2InterceptorEnabled(config.v2UrlConnectionInterceptorBEState)
        }
    }

    /**
     * HTTP and HTTPS factories share one provider, so both follow the same V2 URLConnection state
     * and delegate.
     */
    private val httpsFactory by lazy { HttpsInterceptedConnectionFactory(urlConnectionDelegateProvider) }

    private val httpFactory by lazy { HttpInterceptedConnectionFactory(urlConnectionDelegateProvider) }

    @JvmStatic
    fun getHttpsConnectionFactory(): HttpsInterceptedConnectionFactory = httpsFactory

    @JvmStatic
    fun getHttpConnectionFactory(): HttpInterceptedConnectionFactory = httpFactory

    /**
     * Both OkHttp bodies arrive as InputStreams, and each side gets its own
     * ImmediateInputStreamExtractor, validator and evaluator. The response is checked by
     * OkHttpContentEncodingValidator instead of a ResponseBodyValidator.
     */
    private val okHttpDelegate: NetworkInterceptorDelegate<InputStream, InputStream> by lazy {
        NetworkInterceptorDelegateImpl(
            requestHeadersInvalidator,
            V2OkHttpValidator(RequestBodyValidator(config), config),
            OkHttpContentEncodingValidator(config),
            ImmediateInputStreamExtractor(
                PLAIN_TEXT_SAMPLE_SIZE_BYTES,
                config,
                PlainTextBodyValidator(Utf8CodePointEvaluator()),
            ),
            ImmediateInputStreamExtractor(
                PLAIN_TEXT_SAMPLE_SIZE_BYTES,
                config,
                PlainTextBodyValidator(Utf8CodePointEvaluator()),
            ),
        )
    }

    /** The OkHttp delegate, or null while the backend keeps the V2 OkHttp interceptor off. */
    @JvmStatic
    fun getOkHttpDelegateProvider(): Provider<NetworkInterceptorDelegate<InputStream, InputStream>?> = Provider {
        // Each call returns a new Provider, but every one of them wraps the same lazy delegate and
        // checks the V2 OkHttp state when it is invoked.
        okHttpDelegate.takeIf {
            config.isV2InterceptorEnabled(config.v2OkHttpInterceptorBEState)
        }
    }

    /**
     * Created only when getNetworkInterceptionConfigHandler is first called. It is handed the same
     * config object the sanitizers, validators and extractors read.
     */
    private val networkInterceptionConfigHandler by lazy {
        // The cross-platform layer's features listener hears of each change.
        NetworkInterceptionConfigHandler(config, CrossPlatformConfigurationsProvider(CoreFeaturesProvider::notifyFeaturesStateListener))
    }

    /** The features-response handler of `network_config` and `network_log_char_limit`. */
    @JvmStatic
    fun getNetworkInterceptionConfigHandler(): FeatureFlagsConfigs = networkInterceptionConfigHandler
}
