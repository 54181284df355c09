/*
 * Persists a NetworkDiagnosticsWrapper as one serialized string under a single key in the private
 * "instabug" preferences file. Each save, load and clear asks ctxGetter for the context again, so
 * the preferences are looked up anew on every call. save and clear write with commit, which is
 * synchronous.
 */
package ai.belmetor.library.networkDiagnostics.caching

import ai.belmetor.library.networkDiagnostics.model.DiagnosticsCounters
import ai.belmetor.library.networkDiagnostics.model.NetworkDiagnosticsSerializer
import ai.belmetor.library.networkDiagnostics.model.NetworkDiagnosticsWrapper
import android.content.Context
import android.content.SharedPreferences

class SharedPrefsNetworkDiagnosticsCache(
    private val ctxGetter: () -> Context?
) : NetworkDiagnosticsCache {

    companion object {
        private const val SHARED_PREFERENCES_FILE_NAME = "instabug"
        private const val NETWORK_DIAGNOSTICS_WRAPPER = "network_diagnostics_wrapper"
    }

    /**
     * Preferences and editor are resolved at each use; while ctxGetter returns null, save and clear
     * do nothing and load returns fresh counters.
     */
    private val sharedPreferences: SharedPreferences?
        get() = ctxGetter()?.getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE)
    /**
     * Every read builds a new Editor, so save and clear read it once and commit that same
     * instance.
     */
    private val editor: SharedPreferences.Editor? get() = sharedPreferences?.edit()

    override fun save(networkDiagnosticsWrapper: NetworkDiagnosticsWrapper) {
        editor?.putString(
            NETWORK_DIAGNOSTICS_WRAPPER,
            NetworkDiagnosticsSerializer.serialize(networkDiagnosticsWrapper)
        )?.commit()
    }

    override fun load(): NetworkDiagnosticsWrapper {
        // A missing key yields "", which still goes to deserialize; the default wrapper of two new
        // counters applies only without a context or when deserialize gives null.
        return sharedPreferences?.getString(NETWORK_DIAGNOSTICS_WRAPPER, "")
            ?.let { NetworkDiagnosticsSerializer.deserialize(it) } ?: NetworkDiagnosticsWrapper(
            DiagnosticsCounters(),
            DiagnosticsCounters()
        )
    }

    override fun clear() {
        editor?.remove(NETWORK_DIAGNOSTICS_WRAPPER)?.commit()
    }
}
