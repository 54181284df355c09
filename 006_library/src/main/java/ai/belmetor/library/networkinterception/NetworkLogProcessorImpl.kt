package ai.belmetor.library.networkinterception

import ai.belmetor.library.datahub.DataHubLog
import ai.belmetor.library.datahub.DataStore
import ai.belmetor.library.datahub.NetworkLogsHub
import ai.belmetor.library.internal.servicelocator.Provider
import ai.belmetor.library.map.Mapper
import ai.belmetor.library.networkDiagnostics.manager.NetworkDiagnosticsManager
import ai.belmetor.library.networkinterception.dispatch.NetworkLogDispatcher
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.sanitize.Sanitizer
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import org.json.JSONObject

/**
 * Drops logs of URLs the app excluded, runs the sanitizer chain (a null result drops the log),
 * builds the log, keeps it in the data hub's network logs, counts it in the network diagnostics
 * and hands it to the registered receivers.
 */
internal class NetworkLogProcessorImpl(
    private val sanitizersProvider: Provider<List<Sanitizer<NetworkLogModel.Builder>>>,
    private val dispatcher: NetworkLogDispatcher,
    private val dataStoresProvider: Provider<List<DataStore>>,
    private val diagnosticsManagerProvider: Provider<NetworkDiagnosticsManager>,
    private val jsonMapper: Mapper<NetworkLogModel, JSONObject?>,
) : NetworkLogProcessor {

    override fun onNetworkRequestStarted(reference: Any) {
        runCatching { dispatcher.onNetworkRequestStarted(reference) }
            .runOrLogAndReport("Failed to dispatch network request start: ")
    }

    override fun processNetworkLog(reference: Any, builder: NetworkLogModel.Builder) {
        runCatching {
            if (ExternalNetworkInterceptionConfig.isUrlExcluded(builder.url)) return
            val sanitized = sanitizersProvider().fold(builder as NetworkLogModel.Builder?) { item, sanitizer ->
                item?.let { sanitizer.sanitize(it) }
            } ?: return
            val model = sanitized.build()
            store(model)
            count(model)
            dispatcher.onNetworkLogCreated(reference, model)
        }.runOrLogAndReport("Failed to process network log: ")
    }

    private fun store(model: NetworkLogModel) {
        val log = jsonMapper.map(model)?.let { json -> object : DataHubLog { override val dataHubRep: JSONObject = json } } ?: return
        dataStoresProvider().filterIsInstance<NetworkLogsHub>().forEach { it.addLog(log) }
    }

    /** A request failed when it threw, had no response code or got a code of 400 or more. */
    private fun count(model: NetworkLogModel) {
        val response = model.response
        val code = response?.responseCode
        val failed = response?.clientSideThrowable != null || response?.clientSideErrorMessage != null ||
            code == null || code !in 1..399
        diagnosticsManagerProvider().apply { if (failed) onRequestFailed() else onRequestSucceeded() }
    }
}
