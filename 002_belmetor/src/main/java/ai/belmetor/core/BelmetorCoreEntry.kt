package ai.belmetor.core

import ai.belmetor.archbridge.BelmetorBuildConfig
import ai.belmetor.archbridge.BelmetorCoreSurface
import ai.belmetor.core.datahub.DataHub.DefaultHubFactory
import ai.belmetor.core.datahub.DataHub.HubFactory
import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.ReportingDiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.lifecycle.AppLifecycleMonitor
import ai.belmetor.core.networking.HttpClient.DefaultHttpClientFactory
import ai.belmetor.core.networking.HttpClient.HttpClientFactory
import ai.belmetor.core.platform.Clock
import ai.belmetor.core.platform.ElapsedRealtimeClock
import ai.belmetor.core.registry.ConsumerRegistry
import ai.belmetor.core.runtime.BootstrapInputs
import ai.belmetor.core.runtime.ColdStartBootstrapper
import ai.belmetor.core.runtime.CrashHandler
import ai.belmetor.core.runtime.DeferredConductor
import ai.belmetor.core.runtime.NoOpLifecycle
import ai.belmetor.core.runtime.OrchestratorSurface
import ai.belmetor.core.runtime.RuntimeContext
import ai.belmetor.core.runtime.RuntimeController
import ai.belmetor.core.runtime.SdkRuntime
import ai.belmetor.core.sdklogger.DefaultLogger
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.error
import ai.belmetor.core.sdklogger.warn
import ai.belmetor.core.session.GhostHost
import ai.belmetor.core.session.SessionSurface.DefaultSessionSurfaceFactory
import ai.belmetor.core.session.SessionSurface.SessionSurfaceFactory
import ai.belmetor.core.threading.ControlExecutorFactory
import ai.belmetor.core.threading.SerialDispatcher
import ai.belmetor.core.threading.ThreadingService
import ai.belmetor.core.transport.Transport.DefaultTransportFactory
import ai.belmetor.core.transport.Transport.TransportFactory
import android.app.Application
import java.io.File

/**
 * The SDK surface of LCQ-Core.
 *
 * `BelmetorCoreEntry` is a thin shell that translates host-facing
 * invocations into runtime calls:
 *
 *  - [bootstrap] builds the kernel pieces and swaps in an [SdkRuntime].
 *  - [build] runs synchronously on the calling thread. Any exception it
 *    hits is contained in `build` itself: it is logged and reported via
 *    [reportException], never rethrown to the host.
 *  - [control] exposes the current runtime state as an
 *    [OrchestratorSurface]. Before bootstrap this is the no-op
 *    placeholder, so call sites stay non-null.
 *  - [enable] / [disable] forward to the current runtime state.
 *
 * Construction injects only the test seams and lane factories.
 */
class BelmetorCoreEntry internal constructor(
    private val baseDirOverride: File? = null,
    private val datahubFactory: HubFactory = DefaultHubFactory(),
    private val transportFactory: TransportFactory = DefaultTransportFactory(),
    private val sessionSurfaceFactory: SessionSurfaceFactory = DefaultSessionSurfaceFactory(),
    private val httpClientFactory: HttpClientFactory = DefaultHttpClientFactory(),
    private val controlLaneFactory: (ILogger) -> SerialDispatcher = ControlExecutorFactory::createControlExecutor,
    private val uncaughtExceptionInstaller: () -> CrashHandler = {
        CrashHandler.install()
    },
) : BelmetorCoreSurface {

    /**
     * Live runtime-state holder. Starts as [NoOpLifecycle] so every
     * host-facing surface call works pre-init; [bootstrap] swaps in
     * an [SdkRuntime].
     * Volatile publishes the swap to any host call thread.
     */
    @Volatile
    private var runtimeState: RuntimeController = NoOpLifecycle

    /**
     * Pre-init kernel bootstrap. Builds the logger, clock and
     * diagnostics, creates the [DeferredConductor], wires
     * [AppLifecycleMonitor] onto the host Application, creates the
     * [GhostHost] and the crash handler, and wraps them in
     * [RuntimeContext] → [SdkRuntime].
     *
     * Expected to run (from the ContentProvider) before [build];
     * [build] without a prior bootstrap finds [NoOpLifecycle] in
     * [runtimeState] and logs an error before no-op'ing.
     */
    override fun bootstrap(application: Application) {
        // The argument matches the fallback logger in build(), so logging looks the same before
        // and after bootstrap.
        val logger: ILogger = DefaultLogger(2)
        val osClock: Clock = ElapsedRealtimeClock()
        val diagnostics: DiagnosticsRecorder = ReportingDiagnosticsRecorder(
            clock = osClock,
            logger = logger,
        )

        // The override lets tests point storage elsewhere. Otherwise storage goes in a "belmetor"
        // folder under the app's files directory.
        val baseDir = baseDirOverride ?: File(application.filesDir, "belmetor")

        // The same conductor instance is registered with the lifecycle monitor and later handed to
        // SdkRuntime, so both see the same lifecycle events.
        val deferredConductor = DeferredConductor()
        val lifecycle = AppLifecycleMonitor(
            distributor = ConsumerRegistry(logger, diagnostics, GROUND_STATE_TAG),
            clock = osClock,
            logger = logger,
        )
        // Registering before attach means the conductor is already in the registry when the first
        // Application callback can arrive.
        lifecycle.register(deferredConductor)
        lifecycle.attach(application)

        // A ghost is minted during bootstrap, so one exists before build() is ever called.
        val ghostHost = GhostHost(clock = osClock).apply { mintGhost() }

        // The installer runs here rather than in build(), so the crash handler exists even if
        // build() is never called or fails.
        val crashHandler = uncaughtExceptionInstaller()

        val ctx = RuntimeContext(
            logger = logger,
            clock = osClock,
            diagnostics = diagnostics,
            baseDir = baseDir,
            monitor = lifecycle,
            ghost = ghostHost,
            uncaughtExceptionHandler = crashHandler,
        )
        // The runtime is assigned last, so a host thread reading the volatile field sees either
        // NoOpLifecycle or a fully built SdkRuntime.
        runtimeState = SdkRuntime(ctx, deferredConductor)
    }

    /**
     * Synchronous boot. Any exception is contained here: it is logged
     * and reported to the runtime's diagnostics recorder, and never
     * reaches the host app.
     */
    override fun build(application: Application, token: String, secret: String, config: BelmetorBuildConfig) {
        // Falls back to a fresh DefaultLogger when the runtime isn't
        // bootstrapped yet (the error below relies on this).
        val logger: ILogger = (runtimeState as? SdkRuntime)?.kernelContext?.logger
            ?: DefaultLogger(2)

        // runCatching catches every Throwable, Errors included, so nothing from initialization
        // reaches the host.
        runCatching {
            // The volatile field is read once here, so the null check and the runtime that gets
            // initialized are the same object.
            val sdk = runtimeState as? SdkRuntime
            if (sdk == null) {
                error(logger, LCQ_CORE_TAG, "runtime",
                    "build() skipped — ContentProvider did not run; " +
                        "SDK not initialized")
            } else {
                initializeRuntime(sdk, application, token, secret, config)
            }
        }.onFailure { t ->
            runCatching { error(logger, LCQ_CORE_TAG, "runtime", "Phoenix initialization failed", t) }
            // Reporting needs a bootstrapped runtime; a failure before bootstrap is only logged.
            // Each handler has its own runCatching, so a throwing logger does not block the
            // report.
            runCatching {
                (runtimeState as? SdkRuntime)?.kernelContext?.diagnostics
                    ?.reportException(t, "runtime", "build", 1)
            }
        }
    }

    /**
     * Cold-start composition + [SdkRuntime.initialize] wiring, pulled
     * out of [build] so the failure-containment `runCatching` stays
     * focused.
     */
    private fun initializeRuntime(
        sdk: SdkRuntime,
        application: Application,
        token: String,
        secret: String,
        config: BelmetorBuildConfig,
    ) {
        val ctx = sdk.kernelContext
        val logger: ILogger = ctx.logger
        val inputs = BootstrapInputs(
            kernel = ctx,
            application = application,
            token = token,
            secret = secret,
            config = config,
            operationsCoordinator = sdk.coordinator,
            configChangeSink = sdk,
        )
        // Threading and the control lane are passed as factories built on the runtime's logger,
        // not as ready instances.
        val coldStart = ColdStartBootstrapper.createRuntime(
            inputs = inputs,
            datahubFactory = datahubFactory,
            transportFactory = transportFactory,
            sessionSurfaceFactory = sessionSurfaceFactory,
            httpClientFactory = httpClientFactory,
            threadingFactory = {
                ThreadingService.create(logger)
            },
        )
        // Returns false when this runtime has already accepted an earlier initialize.
        val accepted = sdk.initialize(
            controlLaneFactory = { controlLaneFactory(logger) },
            assembly = coldStart,
            startEnabled = config.isEnabled,
        )
        if (!accepted) {
            // The runtime was already initialized earlier in this
            // process; this call is a no-op.
            warn(logger, LCQ_CORE_TAG, "runtime",
                "build() ignored — SDK already built this process")
            return
        }
    }

    /**
     * Enable Belmetor. Forwards to the current [RuntimeController].
     * Pre-init this is a no-op (NoOpLifecycle).
     */
    override fun enable() {
        runtimeState.enable()
    }

    /**
     * Disable Belmetor. Forwards to the current [RuntimeController]'s
     * shutdown. Pre-init this is a no-op.
     */
    override fun disable() {
        runtimeState.shutdown()
    }

    /**
     * Returns the current runtime state as a control-only
     * [OrchestratorSurface]. Before bootstrap this is the
     * [NoOpLifecycle] singleton.
     */
    override fun control(): OrchestratorSurface = runtimeState

    // LCQ_CORE_TAG holds the same value as the tag in ConfigRepository, so log lines from both
    // share one tag.
    private companion object {
        private const val LCQ_CORE_TAG = "LCQ-Core"
        private const val GROUND_STATE_TAG = "GroundState"
    }
}
