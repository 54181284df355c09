package ai.belmetor.library.datahub

import ai.belmetor.library.internal.filestore.SpanSelector
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.model.State
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import java.util.concurrent.Future

/**
 * Responsible for tracking and modifying the report during creation.
 */
internal class HubReportModifier private constructor(
    private val stores: List<LogStore<*>>
) {
    /**
     * Accumulates across prepare calls and is never cleared here. A repeated finish waits on the
     * same futures again.
     */
    private val dataFutures = mutableListOf<Future<Boolean>>()

    fun prepare(state: State, spanSelector: SpanSelector<DataHubDirectory, LaunchDirectory>) {
        // Both prepare and finish lock this instance, so the future list is not changed while
        // finish iterates over it.
        synchronized(this) {
            runCatching {
                // Only stores that are ReportContributors contribute. If one throws, the later
                // stores are skipped, and futures added before that stay in the list.
                stores.filterIsInstance<ReportContributor>().forEach {
                    dataFutures += it.contributeToReport(state, spanSelector)
                }
            }
                .runOrLogAndReport("Error while preparing ReportModifier.")
        }
    }

    fun finish() {
        synchronized(this) {
            runCatching {
                // eventually waits for all futures to collect data
                dataFutures.forEach { it.get() }
            }
                .runOrLogAndReport("Error while finalizing ReportModifier.")
        }
    }

    internal class Builder {
        private var withIBGLogs: Boolean = true

        fun withIBGLogs(with: Boolean): Builder = apply {
            withIBGLogs = with
        }

        fun buildWithDefaultStores(): HubReportModifier = HubReportModifier(
            stores = CoreServiceLocator.getDataStores().filter {
                // Logs hubs are included by default. Passing false to withIBGLogs drops every
                // IbgLogsHub store.
                withIBGLogs || it !is IbgLogsHub
            }
        )
    }
}
