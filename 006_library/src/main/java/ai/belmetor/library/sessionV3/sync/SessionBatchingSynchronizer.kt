package ai.belmetor.library.sessionV3.sync

import ai.belmetor.library.InstabugNetworkJob
import ai.belmetor.library.sessionV3.configurations.SessionCrashesConfigurations
import java.util.concurrent.Executor

/**
 * A [SessionBatchingDispatcher] implementation that executes on a background executor, ensuring that
 * the caller is never blocked. The actual [SessionBatchManager.submit] call runs on the background thread.
 */
internal object SessionBatchingSynchronizer : SessionBatchingDispatcher {

    /**
     * Each dependency is read from SessionDependencies on first access, not when this object
     * loads.
     */
    private val networkJobLazy = lazy(NetworkJobProvider)

    private val executorLazy = lazy(ExecutorProvider)

    private val batchManagerLazy = lazy(BatchManagerProvider)

    private val configurationsLazy = lazy(ConfigurationsProvider)

    private val networkJob: InstabugNetworkJob by networkJobLazy

    private val executor: Executor by executorLazy

    private val batchManager: SessionBatchManager by batchManagerLazy

    private val configurations: SessionCrashesConfigurations by configurationsLazy

    /**
     * With sessions disabled the filter is dropped, not queued for later.
     */
    private fun dispatch(batchingFilter: SessionBatchingFilter) {
        // batching only happens while sessions are enabled
        if (configurations.isSessionsEnabled) {
            batchManager.submit(batchingFilter)
            // start the network job once the filter has been submitted
            networkJob.start()
        }
    }

    override fun submit(batchingFilter: SessionBatchingFilter) {
        // The config check, submit and job start all run on the executor, so this returns
        // immediately.
        executor.execute {
            dispatch(batchingFilter)
        }
    }
}
