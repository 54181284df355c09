/*
 * Stores network log batches per launch and contributes them to reports, on top of the shared
 * DataStore behaviour. Events run through executeAsync on the ordered executor, while report
 * contributions run through submitAsync and return a Future of success. A features-fetched event
 * rechecks the network logs feature flag. If the flag is enabled the store cleans spans, and if it
 * is disabled the store deletes its batched data. Unlike the other logs store, clearing is
 * overridden here to do nothing.
 */
package ai.belmetor.library.datahub

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.library.internal.filestore.Directory
import ai.belmetor.library.internal.filestore.DirectorySelector
import ai.belmetor.library.internal.filestore.ExistingDirectorySelector
import ai.belmetor.library.internal.filestore.JSONArrayAggregator
import ai.belmetor.library.internal.filestore.SpanSelector
import ai.belmetor.library.model.State
import ai.belmetor.library.util.LimitConstraintApplier
import ai.belmetor.library.util.extenstions.getOrLogAndReport
import ai.belmetor.library.util.extenstions.logDebug
import ai.belmetor.library.util.extenstions.logVerbose
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import ai.belmetor.library.util.threading.OrderedExecutorService
import org.json.JSONArray
import java.util.concurrent.Future

class NetworkLogsHub(
    executor: OrderedExecutorService,
    thresholdApplier: Batcher
) : DataStore(executor, thresholdApplier), EventListener, ReportContributor {
    /**
     * Callers must pass a LaunchDirectory; any other Directory fails the cast and throws.
     */
    override val directoryProvider: DirectorySelector =
        DirectorySelector { input: Directory ->
            (input as LaunchDirectory).networkLogsDirectory()
        }

    override val executorName: String
        get() = "dh-network-logs-store-exec"

    override val storeName: String
        get() = "Network logs"

    override fun cleanSpans() {
        if (!isFeatureEnabled) return

        super.cleanSpans()
    }

    /**
     * Because this override does nothing, the base DataStore clear never runs for this store.
     */
    override fun clear() {
        // No-op
    }

    override fun dispatchEvent(event: IBGSdkCoreEvent) {
        executeAsync {
            "[Hub] $storeName data store received event $event".logVerbose()
            when (event) {
                is IBGSdkCoreEvent.FeaturesFetched -> handleFeatureStateChange()
                else -> {}
            }
        }
    }

    override fun contributeToReport(
        publicReport: State,
        spanSelector: SpanSelector<DataHubDirectory, Directory>
    ): Future<Boolean> = submitAsync {
        runCatching {
            "[Hub] $storeName is being asked to contribute to report".logVerbose()
            // Collects the selected spans into one JSON array of network logs, or null.
            val networkLogs = query(JSONArrayAggregator(), spanSelector) as JSONArray?

            var isLogAdded = false
            if (networkLogs != null) {
                "[Hub] Found ${networkLogs.length()} logs in $storeName for report contribution".logDebug()
                // setNetworkLogs returns a nullable value, and only a non-null return counts as
                // added.
                publicReport.setNetworkLogs(networkLogs.toString())?.also { isLogAdded = true }
            }

            if (!isLogAdded) {
                "[Hub] Contribution from $storeName to report produced null, falling back to default.".logVerbose()
                // A null query result and a null return from the setter both lead here and write
                // an empty JSON array.
                publicReport.setNetworkLogs(JSONArray().toString())
            }

            // The Future yields true on success and false when any step throws.
            true
        }.getOrLogAndReport(false, "[Hub] $storeName store wasn't able to contribute to report.")
    }

    private fun handleFeatureStateChange() = runCatching {
        if (isFeatureEnabled) {
            "[Hub] ${storeName}feature is enabled, initializing".logDebug()
            cleanSpans()
        } else {
            "[Hub] $storeName feature is disabled, deleting ...".logDebug()

            // When the feature is disabled, the store's batcher removes batches from the existing
            // directories chosen by the selector.
            deleteBatched(getBatcher(), ExistingDirectorySelector())
        }
    }.runOrLogAndReport("[Hub] Error while handing $storeName feature state changes.")

    private val isFeatureEnabled: Boolean
        get() = InstabugCore.isFeatureEnabled("NETWORK_LOGS")

    companion object {
        // Uses a limit of 100, compared with 1000 for the Belmetor logs store.
        internal fun createBatcher(thresholdsApplier: LimitConstraintApplier): Batcher =
            LimitedBatcher(100, thresholdsApplier)
    }
}
