package ai.belmetor.library

import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.threading.PoolProvider

/** A network job of a feature: its work runs off the main thread, one job of the feature at a time. */
abstract class InstabugNetworkJob {
    abstract fun start()

    /** Queues [job] behind the earlier network jobs of [feature]; a failure is logged. */
    protected fun enqueueJob(feature: String, job: () -> Unit) {
        PoolProvider.postOrderedIOTask("network-jobs-$feature") {
            try {
                job()
            } catch (t: Throwable) {
                BelmetorSDKLogger.e("BELMETOR-Core", "Network job of $feature failed: ${t.message}", t)
            }
        }
    }
}
