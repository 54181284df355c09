package ai.belmetor.library.networkDiagnostics.caching

import ai.belmetor.library.networkDiagnostics.model.NetworkDiagnosticsWrapper

/** Persistent store of the network diagnostics counters. */
interface NetworkDiagnosticsCache {
    fun save(networkDiagnosticsWrapper: NetworkDiagnosticsWrapper)
    fun load(): NetworkDiagnosticsWrapper
    fun clear()
}
