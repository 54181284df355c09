/*
 * Gives a session replay delegate every collaborator it works with through one interface, so the
 * delegate asks for each one instead of building it. The delegate reaches storage, sync, limits,
 * configuration, monitoring and recording only through these calls; the interface itself says
 * nothing about whether a call returns a shared or a fresh instance, apart from the screenshot
 * recorder.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.InstabugNetworkJob
import ai.belmetor.library.core.eventbus.V3SessionSyncResultEventBus
import ai.belmetor.library.internal.filestore.FileOperation
import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfigProvider
import ai.belmetor.library.sessionreplay.monitoring.SessionReplayMonitor
import ai.belmetor.library.sessionreplay.recorder.ScreenshotLogListener
import ai.belmetor.library.util.threading.OrderedExecutorService
import ai.belmetor.library.visualusersteps.ReproCapturingProxy

/** What a [SessionReplayDelegate] works with. */
internal interface SessionReplayDependencies {
    fun sessionReplayDirectories(): SessionReplayDirectories

    fun sessionSyncJob(): InstabugNetworkJob

    fun loggingController(): LoggingController

    fun executor(): OrderedExecutorService

    /**
     * Rows are keyed by session uuid, and each carries a status string that the sync flow moves
     * between states.
     */
    fun sessionMetadataHandler(): SessionMetadataHandler

    /** Compresses the logs and zips the screenshots of ended sessions; gives their ids. */
    fun fileOperationPipeline(): FileOperation<List<SessionFilesDirectory>, List<String>>

    fun configProvider(): SessionReplayConfigProvider

    fun reproCapturingProxy(): ReproCapturingProxy

    fun sessionMonitor(): SessionReplayMonitor

    /**
     * An EnablementObservable is itself an EnablementListener, so one can be handed out here and
     * fan the change out to its own listeners.
     */
    fun enablementListener(): EnablementListener

    fun v3SessionSyncResultEventBus(): V3SessionSyncResultEventBus

    fun sessionRecycler(): SessionRecycler

    /** A new screenshot recorder for a session. */
    fun screenshotLogListener(): ScreenshotLogListener
}
