/*
 * Stores log batches per launch and contributes them to reports, on top of the shared DataStore
 * behaviour. Work runs on the store's ordered executor: events go through executeAsync, and report
 * contributions go through submitAsync, which hands the caller a Future. A feature flag, read on
 * every access through the core feature check, decides what happens on a features-fetched event.
 * If the flag is enabled the store cleans spans, and if it is disabled the store deletes its
 * batched data.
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

class IbgLogsHub(
    executor: OrderedExecutorService,
    thresholdApplier: Batcher
) : DataStore(executor, thresholdApplier), ReportContributor, EventListener {
    /**
     * Callers must pass a LaunchDirectory; any other Directory fails the cast and throws.
     */
    override val directoryProvider: DirectorySelector =
        DirectorySelector { input: Directory ->
            (input as LaunchDirectory).ibgLogsDirectory()
        }

    override val executorName: String
        get() = "dh-ibg-logs-store-exec"

    override val storeName: String
        get() = "Belmetor logs"

    override fun cleanSpans() {
        // While the feature is off, span cleanup is skipped entirely.
        if (!isFeatureEnabled) return

        super.cleanSpans()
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

            // Collects the selected spans into one JSON array; a null result takes the fallback
            // branch below.
            val logsJson = query(JSONArrayAggregator(), spanSelector) as JSONArray?

            if (logsJson != null) {
                "[Hub] Found ${logsJson.length()} logs in $storeName for report contribution".logDebug()
                publicReport.setInstabugLog(logsJson.toString())
            } else {
                "[Hub] Contribution from $storeName to report produced null, falling back to default.".logVerbose()
                // The report still receives a log field, an empty JSON array, when the query
                // produced null.
                publicReport.setInstabugLog(JSONArray().toString())
            }

            // The Future yields true on success and false when any step throws.
            true
        }.getOrLogAndReport(false, "[Hub] $storeName store wasn't able to contribute to report.")
    }

    private fun handleFeatureStateChange() = runCatching {
        if (isFeatureEnabled) {
            "[Hub] $storeName feature is enabled, initializing".logDebug()
            cleanSpans()
        } else {
            "[Hub] $storeName feature is disabled, deleting ...".logDebug()

            // When the feature is disabled, the store's batcher removes batches from the existing
            // directories chosen by the selector.
            deleteBatched(getBatcher(), ExistingDirectorySelector())
        }
    }.runOrLogAndReport("[Hub] Error while handing $storeName feature state changes.")

    private val isFeatureEnabled: Boolean
        get() = InstabugCore.isFeatureEnabled("INSTABUG_LOGS")

    companion object {
        // Builds the batcher for this store, passing a limit of 1000 together with the thresholds
        // applier.
        internal fun createBatcher(thresholdsApplier: LimitConstraintApplier): LimitedBatcher =
            LimitedBatcher(1000, thresholdsApplier)
    }
}
