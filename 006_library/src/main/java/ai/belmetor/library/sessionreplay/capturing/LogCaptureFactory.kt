/*
 * Chooses which screenshot-log capture to build for a session replay mode. Modes 1 and 2 build a
 * new interaction or periodic capture on each call, using the shared config provider and settings.
 * Any other mode reuses one lazily built ReceiverStrategy and rebinds its receiver.
 */
package ai.belmetor.library.sessionreplay.capturing

import ai.belmetor.library.eventregistry.EventRegistry
import ai.belmetor.library.factory.ParameterizedFactory
import ai.belmetor.library.model.UserStep
import ai.belmetor.library.sessionreplay.capturing.strategies.ReceiverStrategy
import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfigProvider
import ai.belmetor.library.sessionreplay.di.SessionReplayServiceLocator
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.library.util.threading.PoolProvider
import java.util.concurrent.ScheduledExecutorService

/**
 * The defaults take the config provider from the service locator and the scheduled executor from
 * the shared pool; only mode 2 uses the executor.
 */
internal class LogCaptureFactory(
    private val visualUserStepSRScreenshotLogStrategy: Lazy<ReceiverStrategy>,
    private val configProvider: SessionReplayConfigProvider =
        SessionReplayServiceLocator.replayConfigurationsProvider,
    private val executor: ScheduledExecutorService = PoolProvider.getInstance().scheduledExecutor,
    private val userStepRegistry: EventRegistry<UserStep>,
    private val settingsManager: SettingsManager,
) : ParameterizedFactory<LogCaptureFactory.Args, CaptureLifecycle> {

    /**
     * Reading value builds the strategy on first use, so a factory that only sees modes 1 and 2
     * never constructs it.
     */
    private fun getVisualUserStepStrategy() = visualUserStepSRScreenshotLogStrategy.value

    data class Args(val mode: Int, val receiver: CaptureListener)

    // Mode 1 captures on interactions, mode 2 periodically; any other mode uses the visual user step strategy.
    override fun create(args: Args): CaptureLifecycle {
        /**
         * The else branch returns the same shared strategy every time, so each such call replaces
         * the receiver set by the previous caller.
         */
        return when (args.mode) {
            1 ->
                InteractionSRScreenshotLogCapture(
                    args.receiver,
                    configProvider,
                    userStepRegistry,
                    settingsManager,
                )

            2 ->
                PeriodicSRScreenshotLogCapture(
                    args.receiver,
                    configProvider,
                    executor,
                    settingsManager,
                )

            else -> getVisualUserStepStrategy().also { it.setReceiver(args.receiver) }
        }
    }
}
