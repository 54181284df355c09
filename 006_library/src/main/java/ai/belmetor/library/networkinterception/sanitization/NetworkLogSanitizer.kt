/*
 * Lets a host-supplied listener edit or drop each captured network log before it is kept.
 * `sanitize` asks the provider for a listener and uses it only when the configuration's v2 manual
 * sanitization flag is on; otherwise the builder passes through unchanged. With a listener, the
 * builder is mapped to a snapshot, the listener returns a new snapshot, and the filler copies that
 * snapshot back into the same builder. A null result means the log is dropped. That happens when
 * the listener throws or returns null, when its snapshot has no usable URL, or when any other step
 * fails.
 */
package ai.belmetor.library.networkinterception.sanitization

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.fill.Filler
import ai.belmetor.library.internal.servicelocator.Provider
import ai.belmetor.library.logging.listeners.networklogs.NetworkLogListener
import ai.belmetor.library.logging.listeners.networklogs.NetworkLogSnapshot
import ai.belmetor.library.map.Mapper
import ai.belmetor.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.sanitize.Sanitizer
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage

internal class NetworkLogSanitizer(
    private val networkLogListenerProvider: Provider<NetworkLogListener?>,
    private val networkLogBuilderToSnapshotMapper: Mapper<NetworkLogModel.Builder, NetworkLogSnapshot>,
    private val networkSnapshotToBuilderFiller: Filler<NetworkLogModel.Builder, NetworkLogSnapshot>,
    private val configurationProvider: IBGNetworkInterceptionConfigurationProvider
) : Sanitizer<NetworkLogModel.Builder> {

    override fun sanitize(item: NetworkLogModel.Builder): NetworkLogModel.Builder? = runCatching {
        // The flag is read only when the provider returned a listener, so the "feature is
        // disabled" message is logged only when a listener exists but cannot be used.
        val sanitizer = networkLogListenerProvider.invoke()?.takeIf { isManualSanitizationEnabled() }
        if (sanitizer != null) {
            sanitizeItem(sanitizer, item)
        } else {
            item
        }
    }.onFailure {
        // Any exception from mapping, filling or the provider lands here, and `sanitize` then
        // returns null rather than the original builder, so the log is dropped.
        val errorMessage = constructErrorMessage(null, it)
        InstabugCore.reportError(it, errorMessage)
        BelmetorSDKLogger.e("BELMETOR-Core", errorMessage, it)
    }.getOrNull()

    // Returns null when the listener drops the log or leaves it without a URL.
    private fun sanitizeItem(
        listener: NetworkLogListener,
        item: NetworkLogModel.Builder
    ): NetworkLogModel.Builder? = invokeListenerSafely(listener, networkLogBuilderToSnapshotMapper.map(item))
        ?.takeIf { it.isValid() }
        ?.let {
            // The filler writes into the caller's own builder, so the object passed to `sanitize`
            // is changed in place and is also the value returned.
            with(networkSnapshotToBuilderFiller) { item.fill(it) }
            item
        }

    /**
     * Listener exceptions are only logged, not reported, and become null, which `sanitizeItem`
     * treats the same as a listener that chose to drop the log.
     */
    private fun invokeListenerSafely(
        listener: NetworkLogListener,
        snapshot: NetworkLogSnapshot
    ): NetworkLogSnapshot? = kotlin.runCatching {
        listener.onNetworkLogCaptured(snapshot)
    }.onFailure {
        BelmetorSDKLogger.e("BELMETOR-Core", "Error while invoking NetworkLogListener", it)
    }.getOrNull()

    private fun isManualSanitizationEnabled(): Boolean =
        configurationProvider.v2ManualSanitizationEnabled.also { enabled ->
            if (!enabled) {
                BelmetorSDKLogger.e("BELMETOR-Core", "Manual network sanitization is not applied, feature is disabled")
            }
        }

    /**
     * A URL of null, "" or "  " makes `isNullOrBlank` true, so the message is logged and `not()`
     * yields false, rejecting the snapshot.
     */
    fun NetworkLogSnapshot.isValid(): Boolean =
        (url.isNullOrBlank()).also { isInvalidUrl ->
            if (isInvalidUrl) {
                BelmetorSDKLogger.e("BELMETOR-Core", INVALID_URL_MESSAGE)
            }
        }.not()

    companion object {
        private const val INVALID_URL_MESSAGE =
            "Removing URL property from the network request is not allowed. Please contact support for more information."
    }
}
