/*
 * Runs the wrapped recycler's recycle after a delay on the pool only for the first call after a
 * cold launch; every other call recycles at once on the caller's thread.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.sessionreplay.configurations.ColdLaunchProvider
import ai.belmetor.library.util.threading.PoolProvider
import ai.belmetor.library.util.threading.delayOperationOnPublicThreadpool

internal class DelayedSessionReplayEvaluator(
    private val sessionReplayUserEvaluator: SessionRecycler,
    private val coldLaunchProvider: ColdLaunchProvider,
    private val poolProvider: PoolProvider,
    private val timeToDelayInMillis: Long = 2 * 1000L, // 2 seconds
) : SessionRecycler {
    override fun recycle() {
        // takeIf yields null when this is not a cold launch, so the elvis branch calls recycle
        // synchronously.
        poolProvider
            .takeIf { coldLaunchProvider.isColdLaunch() }
            ?.let {
                delayOperationOnPublicThreadpool(
                    threadPoolProvider = it,
                    delayInMillis = timeToDelayInMillis,
                    operation = { sessionReplayUserEvaluator.recycle() },
                )
                // The flag is cleared as soon as the task is scheduled, so a second call inside
                // the 2000 ms window goes straight to the synchronous path.
                coldLaunchProvider.setColdLaunch(coldLaunch = false)
            } ?: sessionReplayUserEvaluator.recycle()
    }
}
