/*
 * Gates user calls on a RuntimeStateMachine and runs lifecycle and user work one task at a time on
 * a single SerialDispatcher lane. initialize must come first: it claims pre-init, creates the lane
 * and stores the provider, then either enables or records the disabled state. enable checks the
 * state on the caller thread, then on the lane reads the provider's components into activeAssembly
 * and marks the SDK running. User calls and config callbacks check the state twice, once on the
 * caller thread and again on the lane. shutdown is queued on the same lane, so it runs after work
 * already queued; it detaches the coordinator, tears down the components, deletes the base
 * directory and finishes the stop.
 */
package ai.belmetor.core.runtime

import ai.belmetor.core.config.ConfigListener
import ai.belmetor.core.config.ResolvedConfig
import ai.belmetor.core.config.RuntimeConfigMutator
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.sdklogger.error
import ai.belmetor.core.sdklogger.info
import ai.belmetor.core.sdklogger.warn
import ai.belmetor.core.threading.SerialDispatcher
import kotlin.io.deleteRecursively

/**
 * Also acts as the ConfigListener, so resolved config reaches the plugin registry through the same
 * gated lane path as user calls.
 */
internal class SdkRuntime(
    private val kernel: RuntimeContext,
    private val operationsCoordinator: RuntimeComponent,
) : RuntimeController, ConfigListener {

    private val stateMachine = RuntimeStateMachine()

    @Volatile
    private var controlLane: SerialDispatcher? = null

    @Volatile
    private var pendingAssembly: RuntimeProvider? = null

    @Volatile
    private var activeAssembly: SdkComponents? = null

    companion object {
        private const val SDK_TAG = "LCQ-Core"
        private const val RUNTIME_TAG = "runtime"
    }

    val kernelContext: RuntimeContext get() = kernel

    val coordinator: RuntimeComponent get() = operationsCoordinator

    /**
     * Calls rejected here are logged and never queued; runInvocation checks again because the
     * state can change before the lane reaches the task.
     */
    fun invokeUserApi(invocation: () -> Unit) {
        if (stateMachine.isActive()) {
            dispatch(invocation)
        } else {
            warn(
                kernel.logger,
                SDK_TAG,
                RUNTIME_TAG,
                "user-API invocation rejected — SDK " +
                    "state=${stateMachine.state}",
            )
        }
    }

    /**
     * The action runs on the lane only if the current components expose a config controller;
     * otherwise it is skipped without a log.
     */
    override fun withConfigMutator(action: (RuntimeConfigMutator) -> Unit) {
        invokeUserApi {
            activeAssembly?.configController?.let { mutator ->
                action(mutator)
            }
        }
    }

    fun initialize(
        controlLaneFactory: () -> SerialDispatcher,
        assembly: RuntimeProvider,
        startEnabled: Boolean,
    ): Boolean {
        // When the state machine refuses pre-init, this returns false and leaves the existing lane
        // and provider untouched.
        if (!stateMachine.beginPreInit()) return false
        // Must be assigned before enable() below, which bails out when no lane exists.
        controlLane = controlLaneFactory()
        pendingAssembly = assembly
        if (startEnabled) enable() else logDisabledState()
        return true
    }

    override fun enable() {
        // Reads the volatile field once so the null check and execute use the same lane.
        val lane = controlLane
        if (lane == null) {
            error(
                kernel.logger,
                SDK_TAG,
                RUNTIME_TAG,
                "enable before power-up — cannot assemble",
            )
            kernel.diagnostics.reportException(
                IllegalStateException("enable before power-up"),
                RUNTIME_TAG,
                "enable",
                1,
            )
            return
        }
        if (!stateMachine.beginStart()) {
            warn(
                kernel.logger,
                SDK_TAG,
                RUNTIME_TAG,
                "enable ignored — SDK state=${stateMachine.state}",
            )
            return
        }
        // Captured on the caller thread and handed to the lane task.
        val assembly = pendingAssembly
        lane.execute { startRunning(assembly) }
    }

    override fun shutdown() {
        // Before initialize there is no lane, so shutdown does nothing and logs nothing.
        val lane = controlLane ?: return
        lane.execute { performShutdown() }
    }

    override fun onConfigResolved(config: ResolvedConfig) {
        invokeUserApi {
            activeAssembly?.pluginRegistry?.reconfigure(config)
        }
    }

    private fun dispatch(invocation: () -> Unit) {
        val lane = controlLane
        if (lane == null) {
            error(
                kernel.logger,
                SDK_TAG,
                RUNTIME_TAG,
                "dispatch before power-up — invocation dropped",
            )
            kernel.diagnostics.reportException(
                IllegalStateException("dispatch before power-up"),
                RUNTIME_TAG,
                "dispatch",
                1,
            )
            return
        }
        lane.execute { runInvocation(invocation) }
    }

    private fun startRunning(work: RuntimeProvider?) {
        try {
            // Reading components may throw; the failure is logged and reported, activeAssembly
            // keeps its previous value, and markRunning below is still attempted.
            activeAssembly = work?.components
        } catch (assembleFailure: Throwable) {
            error(
                kernel.logger,
                SDK_TAG,
                RUNTIME_TAG,
                "assembly failed during enable",
                assembleFailure,
            )
            kernel.diagnostics.reportException(
                assembleFailure,
                RUNTIME_TAG,
                "enable",
                1,
            )
        }
        if (stateMachine.markRunning()) {
            info(kernel.logger, SDK_TAG, RUNTIME_TAG, "Phoenix RUNNING")
        } else {
            warn(
                kernel.logger,
                SDK_TAG,
                RUNTIME_TAG,
                "RUNNING flip skipped — state=${stateMachine.state}",
            )
        }
    }

    private fun runInvocation(invocation: () -> Unit) {
        // Re-checked on the lane because a shutdown queued earlier may have run after the caller's
        // check passed.
        if (!stateMachine.isActive()) {
            warn(
                kernel.logger,
                SDK_TAG,
                RUNTIME_TAG,
                "user-API invocation dropped on lane — SDK " +
                    "state=${stateMachine.state}",
            )
            return
        }
        // Catching the throwable keeps it from escaping the lane task; it is logged and reported
        // instead.
        try {
            invocation()
        } catch (userThrowable: Throwable) {
            error(
                kernel.logger,
                SDK_TAG,
                RUNTIME_TAG,
                "user-API invocation threw",
                userThrowable,
            )
            kernel.diagnostics.reportException(
                userThrowable,
                RUNTIME_TAG,
                "dispatch",
                0,
            )
        }
    }

    private fun performShutdown() {
        if (!stateMachine.beginStop()) {
            // A repeated shutdown is a no-op.
            return
        }

        // Detach the operations coordinator before clearing state.
        operationsCoordinator.attach(NoOpConductor())

        // Snapshot of the volatile field so teardown and the later clear act on one value.
        val teardownCandidate = activeAssembly
        teardownCandidate?.runTeardown()

        // Runs after teardown, so components are torn down before the directory is deleted.
        purgeBaseDirectory()
        activeAssembly = null

        // The stop is finished only after teardown, purge and clearing the components.
        stateMachine.finishStop()
        info(
            kernel.logger,
            SDK_TAG,
            RUNTIME_TAG,
            "Transitioned to disabled: shutdown",
        )
    }

    private fun logDisabledState() {
        // Logs only when the state machine accepts the disable transition.
        if (stateMachine.disable()) {
            info(
                kernel.logger,
                SDK_TAG,
                RUNTIME_TAG,
                "Transitioned to disabled: config.enabled=false",
            )
        }
    }

    private fun purgeBaseDirectory() {
        val baseDir = kernel.baseDir
        try {
            // A missing directory is skipped; deleteRecursively returning false means some files
            // remained, which only warns, while a thrown exception is logged and reported but not
            // rethrown.
            if (baseDir.exists() && !baseDir.deleteRecursively()) {
                warn(
                    kernel.logger,
                    SDK_TAG,
                    RUNTIME_TAG,
                    "base directory purge incomplete",
                )
            }
        } catch (purgeFailure: Throwable) {
            error(
                kernel.logger,
                SDK_TAG,
                RUNTIME_TAG,
                "base directory purge failed",
                purgeFailure,
            )
            kernel.diagnostics.reportException(
                purgeFailure,
                RUNTIME_TAG,
                "purge",
                0,
            )
        }
    }
}
