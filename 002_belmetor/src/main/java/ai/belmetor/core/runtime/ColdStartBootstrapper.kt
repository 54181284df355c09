package ai.belmetor.core.runtime

import ai.belmetor.core.datahub.DataHub.HubFactory
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.networking.HttpClient.HttpClientFactory
import ai.belmetor.core.sdklogger.error
import ai.belmetor.core.sdklogger.info
import ai.belmetor.core.session.SessionSurface.SessionSurfaceFactory
import ai.belmetor.core.threading.ThreadManager
import ai.belmetor.core.transport.Transport.TransportFactory

/**
 * The Phoenix bootstrapper: assembles the runtime, runs recovery and boots it, each stage under its own
 * diagnostics trace inside the total cold-start trace.
 */
internal class ColdStartBootstrapper(
    /** The bootstrap inputs the dependencies are read from. */
    private val inputs: BootstrapInputs,
    /** Builds the runtime's dependencies. */
    private val assembler: RuntimeBuilder,
    /** Runs the recovery stage before boot. */
    private val recovery: SessionRecovery,
    /** Runs the boot stage. */
    private val boot: BootStep,
) : RuntimeProvider {

    /**
     * Every read reads the dependencies and runs assemble, recover and boot again, returning a new
     * SdkComponents each time.
     */
    override val components: SdkComponents
        get() {
            val deps = inputs.kernel
            // This object is returned on every path, including after an assembly failure, so
            // callers always get one back.
            val t = SdkComponents(deps.logger)
            info(deps.logger, "LCQ-Core", "runtime", "Phoenix architecture selected — bootstrapping (sdkVersion=19.10.1)")

            val diagnostics = deps.diagnostics
            // The total trace ends in the finally block, so it also closes on the early return
            // after a failed assembly.
            val total = diagnostics.startTrace("phx-coldstart-total")
            try {
                // Assemble → recover → boot. Each stage reports its own failure; an assembly failure ends the
                // bootstrap, while a recovery failure does not keep boot from running.
                val built = runCatching {
                    val trace = diagnostics.startTrace("phx-coldstart-assemble")
                    try {
                        assembler.build(t)
                    } finally {
                        // The stage trace is ended before runCatching records the failure.
                        trace.end()
                    }
                }
                    .onFailure { error(deps.logger, "LCQ-Core", "runtime", "Phoenix assembly failed", it); reportException(diagnostics, it, "runtime", "assemble", 1) }
                    .getOrNull() ?: return t
                // A recovery failure is logged, reported and then dropped, and boot still runs
                // with the assembled boot input.
                runCatching {
                    val trace = diagnostics.startTrace("phx-coldstart-recover")
                    try {
                        recovery.recover(t, built.postmortem)
                    } finally {
                        trace.end()
                    }
                }
                    .onFailure { error(deps.logger, "LCQ-Core", "runtime", "Phoenix recovery failed", it); reportException(diagnostics, it, "runtime", "recover", 1) }
                // A boot failure is also dropped after reporting, so the caller gets the
                // components with no error raised.
                runCatching {
                    val trace = diagnostics.startTrace("phx-coldstart-boot")
                    try {
                        boot.run(t, built.live)
                    } finally {
                        trace.end()
                    }
                }
                    .onFailure { error(deps.logger, "LCQ-Core", "runtime", "Phoenix boot failed", it); reportException(diagnostics, it, "runtime", "boot", 1) }
                return t
            } finally {
                total.end()
            }
        }

    /**
     * Recovery and boot are built from the same inputs as the assembler. The threading factory is
     * passed to the assembler untouched.
     */
    public companion object {
        /**
         * Creates a bootstrapper wired from [inputs] and the given factories.
         */
        public fun createRuntime(
            inputs: BootstrapInputs,
            datahubFactory: HubFactory,
            transportFactory: TransportFactory,
            sessionSurfaceFactory: SessionSurfaceFactory,
            httpClientFactory: HttpClientFactory,
            threadingFactory: () -> ThreadManager,
        ): ColdStartBootstrapper =
            ColdStartBootstrapper(
                inputs = inputs,
                assembler = RuntimeBuilder(inputs, datahubFactory, transportFactory, sessionSurfaceFactory, httpClientFactory, threadingFactory),
                recovery = SessionRecovery(inputs),
                boot = BootStep(inputs),
            )
    }
}
