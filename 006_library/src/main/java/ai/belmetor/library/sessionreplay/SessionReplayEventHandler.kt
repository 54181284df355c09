package ai.belmetor.library.sessionreplay

import ai.belmetor.library.OnSessionReplayLinkReady
import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfigProvider
import ai.belmetor.library.util.extenstions.logVerbose
import androidx.annotation.WorkerThread
import java.util.concurrent.Executor
import java.util.concurrent.Future

/**
 * This class is responsible for handling events related to session replay.
 * It delegates the actual processing of these events to a delegate created via a factory.
 * It ensures that the delegate is only created when both session replay and V3 session are enabled.
 */
internal class SessionReplayEventHandler(
    private val featuresFlagsCheckerExecutor: Executor,
    private val srDelegateFactory: () -> SessionReplayController?,
    private val srConfigurationsHandler: SessionReplayConfigProvider,
) : SessionReplayController,
    SessionEventListener<IBGSdkCoreEvent> {
    /**
     * The delegate responsible for handling session replay events.
     */
    private var delegate: SessionReplayController? = null

    /**
     * Retrieves the existing delegate or creates a new one using the factory and stores it.
     * @param currentDelegate The current delegate, if any.
     * @return The SessionReplayController delegate, or null if it could not be created.
     */
    @WorkerThread
    private fun getOrCreateDelegate(currentDelegate: SessionReplayController?): SessionReplayController? =
        currentDelegate ?: (if (isV3SessionEnabled()) srDelegateFactory() else null).also { delegate = it }

    /**
     * Checks if both session replay and V3 session are enabled.
     * @return true if both session replay and V3 session are enabled, false otherwise.
     */
    private fun isV3SessionEnabled() = srConfigurationsHandler.isSrEnabled && InstabugCore.isV3SessionEnabled()

    /**
     * Handles the FeaturesFetched event, updating the configurations and creating the delegate if needed.
     * @param featuresFetched The FeaturesFetched event.
     */
    @WorkerThread
    private fun onFeaturesFetched(featuresFetched: IBGSdkCoreEvent.FeaturesFetched) {
        "Features configurations fetched, processing new configurations".logVerbose("BELMETOR-SR")
        // The configurations must be updated before the delegate lookup, because creating a
        // delegate depends on the freshly fetched flags.
        srConfigurationsHandler.applyConfigs(featuresFetched.response)
        getOrCreateDelegate(delegate)?.apply {
            onNewEvent(featuresFetched)
            resetDelegate()
        }
        // If the new configuration turns off session replay or V3 sessions, the delegate is
        // dropped. A later event recreates it only once both are enabled again.
        clearDelegateIfDisabled()
    }

    private fun clearDelegateIfDisabled() {
        // if the V3 is disabled due to new configs, release the current delegate if exists
        if (!isV3SessionEnabled()) {
            delegate = null
        }
    }

    /**
     * Each public method runs its work on featuresFlagsCheckerExecutor, which is where delegate is
     * read and replaced.
     */
    override fun addFuture(future: Future<*>) {
        featuresFlagsCheckerExecutor.execute {
            getOrCreateDelegate(delegate)?.addFuture(future)
        }
    }

    fun dispatch(change: (SessionReplayConfigProvider) -> Unit) {
        featuresFlagsCheckerExecutor.execute {
            change(srConfigurationsHandler)
            // A configuration change that enables replay can create the delegate here for the
            // first time.
            getOrCreateDelegate(delegate)?.resetDelegate()
            clearDelegateIfDisabled()
        }
    }

    override fun resetDelegate() = dispatch { }

    override fun getSessionReplayLink(onSessionReplayLinkReady: OnSessionReplayLinkReady) {
        featuresFlagsCheckerExecutor.execute {
            // Unlike the other calls, this never creates a delegate. Without one, the callback
            // still gets null, so the caller is always answered.
            delegate?.getSessionReplayLink(onSessionReplayLinkReady)
                ?: onSessionReplayLinkReady.onSessionReplayLinkReady(null)
        }
    }

    override fun onNewEvent(event: IBGSdkCoreEvent) {
        featuresFlagsCheckerExecutor.execute {
            when (event) {
                is IBGSdkCoreEvent.FeaturesFetched -> onFeaturesFetched(event)
                else -> getOrCreateDelegate(delegate)?.onNewEvent(event)
            }
        }
    }
}
