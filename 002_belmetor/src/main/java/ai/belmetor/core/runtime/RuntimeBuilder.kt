/*
 * Builds the runtime's components from the bootstrap inputs and the injected factories, storing
 * each one on the SdkComponents graph. build runs stages in a fixed order because later stages
 * take earlier results as arguments: threading and connectivity first, then the HTTP client,
 * config, contexts, transport, session surface, data hub, and finally the client. Components with
 * a shutdown are given a teardown step on the graph as soon as they are created. The config
 * store's resolved snapshot is read once and used to derive the transport, session and data hub
 * settings.
 */
package ai.belmetor.core.runtime

import ai.belmetor.core.client.Client
import ai.belmetor.core.client.ClientImpl
import ai.belmetor.core.client.TraceResolver
import ai.belmetor.core.config.ColdStartConfig
import ai.belmetor.core.config.ConfigRepository
import ai.belmetor.core.config.FileConfigStore
import ai.belmetor.core.config.HttpConfigFetcher
import ai.belmetor.core.config.ResolvedConfig
import ai.belmetor.core.contexts.ContextManager
import ai.belmetor.core.contexts.ContextsFileStore
import ai.belmetor.core.contexts.ContextsManager
import ai.belmetor.core.datahub.DataHub
import ai.belmetor.core.datahub.DataHub.HubFactory
import ai.belmetor.core.datahub.DataHubConfigurator
import ai.belmetor.core.datahub.SessionTaggedEntryFactory
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.networking.HttpClient
import ai.belmetor.core.networking.HttpClient.HttpClientFactory
import ai.belmetor.core.networking.OnlineGate
import ai.belmetor.core.networking.SdkHeaderDecorator
import ai.belmetor.core.platform.NetworkMonitor
import ai.belmetor.core.registry.ConsumerRegistry
import ai.belmetor.core.serialization.JsonWriterStream
import ai.belmetor.core.session.SessionSurface
import ai.belmetor.core.session.SessionSurface.SessionSurfaceFactory
import ai.belmetor.core.session.config.SessionConfigurator
import ai.belmetor.core.threading.ThreadManager
import ai.belmetor.core.transport.Transport
import ai.belmetor.core.transport.Transport.TransportFactory
import ai.belmetor.core.transport.TransportConfigProvider
import ai.belmetor.core.transport.http.HttpTransport

import java.io.File

/** Builds runtime graph dependencies in explicit stage order. */
internal class RuntimeBuilder(
    private val inputs: BootstrapInputs,
    private val datahubFactory: HubFactory,
    private val transportFactory: TransportFactory,
    private val sessionSurfaceFactory: SessionSurfaceFactory,
    private val httpClientFactory: HttpClientFactory,
    private val threadingFactory: () -> ThreadManager,
) {
    /**
     * Returns the config store that registerConfig put on graph.configController; it is read back
     * from the graph rather than returned by registerConfig.
     */
    fun build(graph: SdkComponents): ColdStartConfig {
        val ctx = inputs.kernel
        // Every on-disk child store lives under context.baseDir.
        val root = ctx.baseDir

        // Ensure the root exists before any child store builds.
        root.mkdirs()

        // Threading comes first because the contexts store, both config lanes, the session
        // surface, the data hub and the client all draw executors from it.
        val threading = threadingFactory()
        graph.threading = threading
        // Each teardown step is added right after its component exists, so the graph's teardown
        // list only ever holds components that were actually built, even if a later stage throws.
        graph.addTeardownStep { threading.shutdown() }

        val connectivity = createConnectivityMonitor()
        graph.addTeardownStep { connectivity.close() }

        // The HTTP client needs the monitor to build its online gate, and registerConfig then
        // needs the HTTP client for fetching.
        val httpClient = createHttpClient(connectivity)
        registerConfig(root, graph, connectivity, httpClient, threading)
        // bundle.live is the resolved config at this moment; the transport, session and data hub
        // stages each derive their own settings from it.
        val bundle = graph.configController.configStore

        val contexts = createContextsHub(root, threading)
        graph.contextsHub = contexts
        graph.addTeardownStep { contexts.shutdown() }

        val transport = createTransport(root, httpClient, bundle.live)
        graph.transport = transport

        val sessionSurface = createSessionSurface(root, threading, bundle.live)
        graph.sessionSurface = sessionSurface

        // The hub is built after the session surface because its entry decorator tags entries
        // using that surface.
        val hub = createDatahub(root, sessionSurface, threading, bundle.live)
        graph.hub = hub
        graph.addTeardownStep { hub.shutdown() }

        // The client is built last since it consumes the hub, transport, contexts and session
        // surface.
        val client = createClient(hub, transport, contexts, sessionSurface, threading)
        graph.client = client
        graph.addTeardownStep { client.shutdown() }

        return bundle
    }

    private fun createContextsHub(
        root: File,
        threading: ThreadManager,
    ): ContextManager {
        val ctx = inputs.kernel
        // contexts/ lives under the given root.
        val contextsDir = File(root, "contexts").also { it.mkdirs() }
        return ContextsManager(
            store = ContextsFileStore(contextsDir, ctx.logger, ctx.diagnostics),
            diskDispatcher = threading.getExecutor("contexts-io"),
            logger = ctx.logger,
            diagnostics = ctx.diagnostics,
        )
    }

    private fun createConnectivityMonitor(): NetworkMonitor {
        val ctx = inputs.kernel
        val app = inputs.application
        // The monitor gets its own ConsumerRegistry to fan connectivity changes out to registered
        // listeners such as the online gate.
        return NetworkMonitor(
            context = app,
            logger = ctx.logger,
            distributor = ConsumerRegistry(ctx.logger, ctx.diagnostics, "ConnectivityMonitorDistributor"),
            diagnostics = ctx.diagnostics,
        )
    }

    private fun createHttpClient(connectivity: NetworkMonitor): HttpClient {
        val ctx = inputs.kernel
        val app = inputs.application
        // The gate is registered on the monitor and is what the HTTP client receives as its
        // connectivity, so the client sees online state only through it.
        val listener = OnlineGate(ctx.logger, connectivity)
        connectivity.register(listener)
        val sdkVersion = SdkHeaderDecorator("19.10.1")
        // Only IllegalArgumentException from the factory is reported to diagnostics before being
        // rethrown, so build aborts with it; any other exception passes up unreported.
        return try {
            httpClientFactory.create(
                baseUrl = "https://api.vendor.example",
                appToken = inputs.token,
                secret = inputs.secret,
                clock = ctx.clock,
                connectivity = listener,
                logger = ctx.logger,
                diagnostics = ctx.diagnostics,
                decorator = sdkVersion,
            )
        } catch (e: IllegalArgumentException) {
            ctx.diagnostics.reportException(e, "runtime", "signer", 1)
            throw e
        }
    }

    private fun registerConfig(
        root: File,
        graph: SdkComponents,
        connectivity: NetworkMonitor,
        httpClient: HttpClient,
        threading: ThreadManager,
    ) {
        val ctx = inputs.kernel
        // Unlike the contexts stage, the config subfolder is not created here; the store receives
        // the path as is.
        val store =
            FileConfigStore(
                dir = File(root, "config"),
                jsonWriterFactory = { writer -> JsonWriterStream(writer) },
                logger = ctx.logger,
                diagnostics = ctx.diagnostics,
            )
        val fetcher =
            HttpConfigFetcher(
                httpClient = httpClient,
                token = inputs.token,
                logger = ctx.logger,
            )
        // Fetching and runtime I/O use two separate serial executors, so work is ordered within
        // each lane but the two lanes do not block each other.
        val controller =
            ConfigRepository(
                store = store,
                fetcher = fetcher,
                sink = inputs.configChangeSink,
                clock = ctx.clock,
                fetchLane = threading.getSerialExecutor("config-fetch"),
                runtimeIo = threading.getSerialExecutor("config-runtime-io"),
                logger = ctx.logger,
                diagnostics = ctx.diagnostics,
            )
        // Besides the config controller, this stage also stores the connectivity monitor as
        // graph.platform.
        graph.configController = controller
        graph.platform = connectivity
        // The store's runtime side is closed on teardown; the repository itself gets no separate
        // step here.
        graph.addTeardownStep { store.closeRuntime() }
    }

    private fun createTransport(
        root: File,
        httpClient: HttpClient,
        resolved: ResolvedConfig,
    ): Transport {
        val ctx = inputs.kernel
        // The shared HTTP client is wrapped in HttpTransport for the transport layer.
        return transportFactory.create(
            baseDir = root,
            httpClient = HttpTransport(httpClient),
            logger = ctx.logger,
            diagnostics = ctx.diagnostics,
            clock = ctx.clock,
            config = TransportConfigProvider().also { it.resolve(resolved) }.current,
        )
    }

    private fun createSessionSurface(
        root: File,
        threading: ThreadManager,
        resolved: ResolvedConfig,
    ): SessionSurface {
        val ctx = inputs.kernel
        // Timed work goes to the shared scheduler while data work uses the parallel dispatcher
        // that the hub and client also share.
        return sessionSurfaceFactory.create(
            logger = ctx.logger,
            diagnostics = ctx.diagnostics,
            baseDir = root,
            config = SessionConfigurator().also { it.resolve(resolved) }.current,
            clock = ctx.clock,
            scheduler = threading.scheduler,
            dataExecutor = threading.parallelDispatcher,
        )
    }

    private fun createDatahub(
        root: File,
        sessionSurface: SessionSurface,
        threading: ThreadManager,
        resolved: ResolvedConfig,
    ): DataHub {
        val ctx = inputs.kernel
        // Overflow from the hub is reported to the operations coordinator taken from the bootstrap
        // inputs.
        return datahubFactory.create(
            config = DataHubConfigurator().also { it.resolve(resolved) }.current,
            logger = ctx.logger,
            diagnostics = ctx.diagnostics,
            baseDir = root,
            overflowCallback = inputs.operationsCoordinator,
            dataExecutor = threading.parallelDispatcher,
            entryDecorator = SessionTaggedEntryFactory(sessionSurface),
        )
    }

    private fun createClient(
        hub: DataHub,
        transport: Transport,
        contexts: ContextManager,
        sessionSurface: SessionSurface,
        threading: ThreadManager,
    ): Client {
        val ctx = inputs.kernel
        // A new TraceResolver is created for each client built.
        return ClientImpl(
            transport = transport,
            dataHub = hub,
            sessionContextProvider = sessionSurface,
            contextsHub = contexts,
            dataExecutor = threading.parallelDispatcher,
            logger = ctx.logger,
            diagnostics = ctx.diagnostics,
            traceResolver = TraceResolver(ctx.logger, ctx.diagnostics),
        )
    }
}
