package ai.belmetor.core.runtime

import ai.belmetor.core.client.Client
import ai.belmetor.core.config.RuntimeConfigController
import ai.belmetor.core.contexts.ContextManager
import ai.belmetor.core.datahub.DataHub
import ai.belmetor.core.platform.PlatformComponent
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.error
import ai.belmetor.core.session.SessionSurface
import ai.belmetor.core.threading.ThreadManager
import ai.belmetor.core.transport.Transport

/**
 * Internal: holds the SDK's wired runtime components, plus a reverse-order table of teardown steps.
 */
internal class SdkComponents(
    private val logger: ILogger,
) {
    /**
     * Reading any lateinit field before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var threading: ThreadManager
    lateinit var contextsHub: ContextManager
    lateinit var transport: Transport
    lateinit var sessionSurface: SessionSurface
    lateinit var hub: DataHub
    lateinit var client: Client
    /**
     * Nullable rather than lateinit, so readers must handle a missing registry.
     */
    var pluginRegistry: PluginRegistry? = null
    lateinit var configController: RuntimeConfigController
    var platform: PlatformComponent? = null

    // Reverse-order unwind table: steps are appended via [addTeardownStep] and run in reverse by [runTeardown].
    private val teardownSteps = mutableListOf<() -> Unit>()

    /** Adds [step] (runs on unwind in reverse order). */
    fun addTeardownStep(step: () -> Unit) {
        teardownSteps += step
    }

    /** Runs all recorded teardown steps in reverse order; a failure is logged and skipped, never rethrown. */
    fun runTeardown() {
        // Reverse order, so the most recently added step unwinds first.
        for (step in teardownSteps.asReversed()) {
            // Each step is isolated, so every step runs even when an earlier one throws. The list
            // is not cleared, so a second call runs every step again.
            runCatching { step() }
                .onFailure { error(logger, Tag, Subsystem, "teardown step failed", it) }
        }
    }

    private companion object {
        private const val Tag = "LCQ-Core"
        private const val Subsystem = "runtime"
    }
}
