package ai.belmetor.core.runtime

import ai.belmetor.core.client.Client
import ai.belmetor.core.client.ClientImpl
import ai.belmetor.core.client.TraceResolver
import ai.belmetor.core.config.ConfigBundle
import ai.belmetor.core.config.ConfigController
import ai.belmetor.core.config.ConfigFetcher
import ai.belmetor.core.config.ConfigStore
import ai.belmetor.core.config.ResolvedConfig
import ai.belmetor.core.contexts.ContextManager
import ai.belmetor.core.contexts.ContextsFileStore
import ai.belmetor.core.contexts.ContextsManager
import ai.belmetor.core.datahub.DataHub
import ai.belmetor.core.datahub.DataHub.HubFactory
import ai.belmetor.core.datahub.DataHubConfigurator
import ai.belmetor.core.datahub.SessionTaggedEntryFactory
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.networking.ConnectivityListener
import ai.belmetor.core.networking.HttpClient
import ai.belmetor.core.networking.HttpClient.HttpClientFactory
import ai.belmetor.core.networking.SdkVersion
import ai.belmetor.core.platform.AndroidConnectivityMonitor
import ai.belmetor.core.platform.ConnectivityMonitor
import ai.belmetor.core.registry.NamedRegistry
import ai.belmetor.core.serialization.JsonWriterStream
import ai.belmetor.core.session.SessionSurface
import ai.belmetor.core.session.SessionSurface.SessionSurfaceFactory
import ai.belmetor.core.session.config.SessionConfigurator
import ai.belmetor.core.threading.ThreadManager
import ai.belmetor.core.transport.Transport
import ai.belmetor.core.transport.Transport.TransportFactory
import ai.belmetor.core.transport.TransportConfigProvider
import ai.belmetor.core.transport.http.HttpTransportAdapter

import java.io.File

/** Builds runtime graph dependencies in explicit stage order. */
class RuntimeBuilder(
    private val inputs: BootstrapInputs,
    private val datahubFactory: HubFactory,
    private val transportFactory: TransportFactory,
    private val sessionSurfaceFactory: SessionSurfaceFactory,
    private val httpClientFactory: HttpClientFactory,
    private val threadingFactory: () -> ThreadManager,
) {
    /**
     * Stages run in dependency order. Threading comes first because config, contexts, the session
     * surface, the hub and the client all take executors from it. Connectivity comes before the
     * HTTP client, and config before anything that reads the resolved config.
     */
    fun build(graph: SdkComponents): ConfigBundle {
        val ctx = inputs.context
        // Every on-disk child store lives under context.baseDir.
        val root = ctx.baseDir

        // Ensure the root exists before any child store builds.
        root.mkdirs()

        val threading = threadingFactory()
        // Each teardown step is added right after its component is built. If a later stage throws,
        // every component built before it already has its step.
        graph.setThreading(threading)
        graph.addTeardownStep { threading.shutdown() }

        val connectivity = createConnectivityMonitor()
        graph.addTeardownStep { connectivity.close() }

        // The connectivity monitor must exist first, because the client's listener is registered
        // on it.
        val httpClient = createHttpClient(connectivity)
        registerConfig(root, graph, connectivity, httpClient, threading)
        // This reads the controller that registerConfig has just stored on the graph, so this line
        // must stay after that call.
        val bundle = graph.configController.bundle

        val contexts = createContextsHub(root, threading)
        graph.setContextsHub(contexts)
        graph.addTeardownStep { contexts.shutdown() }

        val transport = createTransport(root, httpClient, bundle.resolvedConfig)
        graph.setTransport(transport)

        // The session surface is built before the hub because the hub's entry factory wraps it.
        val sessionSurface = createSessionSurface(root, threading, bundle.resolvedConfig)
        graph.setSessionSurface(sessionSurface)

        val hub = createDatahub(root, sessionSurface, threading, bundle.resolvedConfig)
        graph.setHub(hub)
        graph.addTeardownStep { hub.shutdown() }

        // The client is built last because it takes the hub, transport, contexts and session
        // surface.
        val client = createClient(hub, transport, contexts, sessionSurface, threading)
        graph.setClient(client)
        graph.addTeardownStep { client.shutdown() }

        return bundle
    }

    private fun createContextsHub(
        root: File,
        threading: ThreadManager,
    ): ContextManager {
        val ctx = inputs.context
        // contexts/ lives under the given root.
        val contextsDir = File(root, "contexts").also { it.mkdirs() }
        // The contexts store gets its own named executor and a subdirectory that is created up
        // front. mkdirs does nothing if the directory already exists.
        return ContextsManager(
            store = ContextsFileStore(contextsDir, ctx.logger, ctx.diagnostics),
            executor = threading.getExecutor("contexts-io"),
            logger = ctx.logger,
            diagnostics = ctx.diagnostics,
        )
    }

    private fun createConnectivityMonitor(): ConnectivityMonitor {
        val ctx = inputs.context
        val app = inputs.application
        return AndroidConnectivityMonitor(
            application = app,
            logger = ctx.logger,
            distributor = NamedRegistry(ctx.logger, ctx.diagnostics, "ConnectivityMonitorDistributor"),
            diagnostics = ctx.diagnostics,
        )
    }

    private fun createHttpClient(connectivity: ConnectivityMonitor): HttpClient {
        val ctx = inputs.context
        val app = inputs.application
        val listener = ConnectivityListener(ctx.logger, connectivity)
        // The listener is registered on the monitor before the client is created. The monitor is
        // closed by the teardown step added in build.
        connectivity.register(listener)
        val sdkVersion = SdkVersion("19.10.1")
        return try {
            httpClientFactory.create(
                baseUrl = "https://api.vendor.example",
                appToken = inputs.appToken,
                clientInfo = inputs.clientInfo,
                clock = ctx.clock,
                connectivityListener = listener,
                logger = ctx.logger,
                diagnostics = ctx.diagnostics,
                version = sdkVersion,
            )
        } catch (e: IllegalArgumentException) {
            // The failure is recorded and then rethrown unchanged, so build fails with the
            // caller's original exception.
            ctx.diagnostics.reportException(e, "runtime", "signer", 1)
            throw e
        }
    }

    private fun registerConfig(
        root: File,
        graph: SdkComponents,
        connectivity: ConnectivityMonitor,
        httpClient: HttpClient,
        threading: ThreadManager,
    ) {
        val ctx = inputs.context
        val store =
            ConfigStore(
                root = File(root, "config"),
                encoderFactory = { writer -> JsonWriterStream(writer) },
                logger = ctx.logger,
                diagnostics = ctx.diagnostics,
            )
        val fetcher =
            ConfigFetcher(
                httpClient = httpClient,
                appToken = inputs.appToken,
                logger = ctx.logger,
            )
        // Fetching and runtime IO use separate named serial executors, so the two kinds of work
        // never share one queue.
        val controller =
            ConfigController(
                store = store,
                fetcher = fetcher,
                configSource = inputs.configSource,
                clock = ctx.clock,
                fetchExecutor = threading.getSerialExecutor("config-fetch"),
                runtimeExecutor = threading.getSerialExecutor("config-runtime-io"),
                logger = ctx.logger,
                diagnostics = ctx.diagnostics,
            )
        graph.setConfigController(controller)
        graph.setPlatform(connectivity)
        // The config store is flushed when the graph is torn down.
        graph.addTeardownStep { store.flush() }
    }

    private fun createTransport(
        root: File,
        httpClient: HttpClient,
        resolved: ResolvedConfig,
    ): Transport {
        val ctx = inputs.context
        // current is read once, after resolve, so the factory gets a snapshot of the config
        // resolved at build time.
        return transportFactory.create(
            root = root,
            httpTransport = HttpTransportAdapter(httpClient),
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
        val ctx = inputs.context
        return sessionSurfaceFactory.create(
            logger = ctx.logger,
            diagnostics = ctx.diagnostics,
            root = root,
            config = SessionConfigurator().also { it.resolve(resolved) }.current,
            clock = ctx.clock,
            scheduler = threading.scheduler,
            dispatcher = threading.parallelDispatcher,
        )
    }

    private fun createDatahub(
        root: File,
        sessionSurface: SessionSurface,
        threading: ThreadManager,
        resolved: ResolvedConfig,
    ): DataHub {
        val ctx = inputs.context
        // Entries are created through the session surface, which is why it must be built first.
        return datahubFactory.create(
            config = DataHubConfigurator().also { it.resolve(resolved) }.current,
            logger = ctx.logger,
            diagnostics = ctx.diagnostics,
            root = root,
            flushable = inputs.flushable,
            executor = threading.parallelDispatcher,
            entryFactory = SessionTaggedEntryFactory(sessionSurface),
        )
    }

    private fun createClient(
        hub: DataHub,
        transport: Transport,
        contexts: ContextManager,
        sessionSurface: SessionSurface,
        threading: ThreadManager,
    ): Client {
        val ctx = inputs.context
        return ClientImpl(
            transport = transport,
            hub = hub,
            sessionSurface = sessionSurface,
            contextManager = contexts,
            executor = threading.parallelDispatcher,
            logger = ctx.logger,
            diagnostics = ctx.diagnostics,
            traceResolver = TraceResolver(ctx.logger, ctx.diagnostics),
        )
    }
}
