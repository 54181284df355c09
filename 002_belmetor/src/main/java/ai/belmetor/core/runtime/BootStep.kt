/*
 * Boots the runtime by wiring a shared SdkComponents graph from the kernel and bootstrap inputs.
 * It attaches collected device contexts, brings up the session conductor, starts the transport,
 * then starts plugins, registers platform hooks and optionally starts the fake data generator,
 * finishing with a config reload. Most pieces register a teardown step on the graph as they come
 * up, so shutdown can undo them later. Both config-driven pieces follow the same pattern: build a
 * configurator, resolve it against the live config, then read its current value.
 */
package ai.belmetor.core.runtime

import ai.belmetor.core.config.ResolvedConfig
import ai.belmetor.core.contexts.DeviceContextCollector
import ai.belmetor.core.datahub.dev.FakeDataGenerator
import ai.belmetor.core.datahub.dev.FakeGeneratorConfigurator
import ai.belmetor.core.lifecycle.MainThreadScheduler
import ai.belmetor.core.sdklogger.info
import ai.belmetor.core.session.GhostHost

/**
 * Runtime boot step: wires device contexts, the session conductor, plugins,
 * platform hooks and the dev fake data generator into [SdkComponents],
 * registering a teardown step for each piece it starts.
 */
internal class BootStep(
    private val inputs: BootstrapInputs,
) {
    private companion object

    /**
     * Runs the boot sequence against [graph] using the [live] config.
     */
    internal fun run(
        graph: SdkComponents,
        live: ResolvedConfig,
    ) {
        val kernel = inputs.kernel
        val logger = kernel.logger
        val baseDir = kernel.baseDir

        val deviceContexts =
            DeviceContextCollector.collect(inputs.application, inputs.token, "19.10.1", null, logger)
        // Every collected key/value pair is attached to the contexts hub before the session comes
        // up.
        deviceContexts.entries.forEach { (key, value) -> graph.contextsHub.attach(key, value) }

        // The session is set up before the transport starts and before the platform adapter
        // registers the coordinator, so the conductor is already attached to that coordinator by
        // then.
        bringUpSession(graph, live)
        graph.transport.start()

        val services =
            PluginServices(
                clock = kernel.clock,
                logger = logger,
                diagnostics = kernel.diagnostics,
                baseDir = baseDir,
                uncaughtExceptionBinder = kernel.uncaughtExceptionHandler,
            )
        val pluginRegistry = PluginRegistry.create(services)
        graph.pluginRegistry = pluginRegistry
        // The shutdown step is queued before start(), so it is already registered even if start
        // throws.
        graph.addTeardownStep { pluginRegistry.shutdown() }
        pluginRegistry.start(live)

        graph.hub.setPaused(true)
        // With no platform adapter, nothing is registered and no teardown step is added.
        graph.platform?.let { adapter ->
            adapter.register(inputs.operationsCoordinator)
            graph.addTeardownStep { adapter.unregister(inputs.operationsCoordinator) }
        }

        // Dev-only fake data generator, started only when its config enables it.
        val fakeGeneratorConfig =
            FakeGeneratorConfigurator()
        fakeGeneratorConfig.resolve(live)
        val current = fakeGeneratorConfig.current
        // When the resolved config leaves the generator disabled, no generator, monitor
        // registration or teardown step is created.
        if (current.enabled) {
            val scheduler = graph.threading.scheduler
            val fakeGenerator =
                FakeDataGenerator(
                    graph.hub,
                    logger,
                    kernel.clock,
                    scheduler,
                    current.burstSize,
                    current.cadenceMs,
                    current.bgCadenceMs,
                    current.multiPurposeEnabled,
                )
            fakeGenerator.start()
            kernel.monitor.register(fakeGenerator)
            // Teardown reverses the start order: the generator leaves the monitor first and is
            // then stopped.
            graph.addTeardownStep {
                kernel.monitor.unregister(fakeGenerator)
                fakeGenerator.stop()
            }
        }

        // The reload runs only after every component and teardown step above is in place.
        graph.configController.reload()
        logger.info("LCQ-Core", "runtime", "Phoenix bootstrap complete")
    }

    /**
     * Adopts the kernel's ghost session (or mints a new one), then builds the
     * session conductor and attaches it to the operations coordinator.
     */
    private fun bringUpSession(
        graph: SdkComponents,
        live: ResolvedConfig,
    ) {
        val kernel = inputs.kernel
        val surface = graph.sessionSurface
        // If the kernel hands over no ghost, a fresh GhostHost is created and a ghost is minted
        // before its serializer is adopted.
        val ghost =
            kernel.takeGhost() ?: GhostHost(kernel.clock).also { it.mintGhost() }
        surface.adoptGhost(ghost.serializer)
        graph.addTeardownStep { surface.shutdown() }

        val operationsConfig = OperationsConfigurator()
        operationsConfig.resolve(live)
        val opsConfig = operationsConfig.current
        // The grace period and the screen-off behaviour are taken from the operations config
        // resolved against the live config.
        val conductor =
            SessionConductor(
                surface = surface,
                client = graph.client,
                routingControl = graph.hub,
                configController = graph.configController,
                graceTimer = MainThreadScheduler(),
                dataLane = graph.threading.parallelDispatcher,
                logger = kernel.logger,
                diagnostics = kernel.diagnostics,
                gracePeriodMs = opsConfig.gracePeriodMs,
                screenOffAsBackground = opsConfig.screenOffAsBackground,
            )
        inputs.operationsCoordinator.attach(conductor)
        kernel.logger.info("LCQ-Core", "runtime", "Session brought up — conductor installed")
    }
}
