package ai.belmetor.library.datahub

import ai.belmetor.library.logscollection.Receiver
import ai.belmetor.library.util.extenstions.runOrLogAndReport

class LogStoreDelegate(private val logStore: LogStore<DataHubLog>) : Receiver<DataHubLog> {
    override fun invoke(log: DataHubLog) {
        storeLog(log)
    }

    fun storeLog(log: DataHubLog) {
        // Store failures are logged and reported instead of being thrown back to the log producer.
        runCatching { logStore.addLog(log) }
            .runOrLogAndReport("Error while delegating data to store.")
    }
}
