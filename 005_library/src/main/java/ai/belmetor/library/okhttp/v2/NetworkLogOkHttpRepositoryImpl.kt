/*
 * Tracks one shared log builder per reference object so that overlapping start/end pairs on the
 * same reference feed a single network log. Start either reuses the stored builder and raises its
 * count, or creates one and tells the processor the request began. End lowers the count and, at
 * zero, drops the entry, records a diagnostics event and hands the GraphQL-mapped builder to the
 * processor. Both calls lock on the reference itself.
 */
package ai.belmetor.library.okhttp.v2

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.map.Mapper
import ai.belmetor.library.networkinterception.NetworkLogProcessor
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.networkinterception.okhttp.model.OkHttpNetworkLogModel
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage
import java.util.Collections
import java.util.WeakHashMap

internal class NetworkLogOkHttpRepositoryImpl(
    private val processor: NetworkLogProcessor,
    private val gqlMapper: Mapper<NetworkLogModel.Builder, NetworkLogModel.Builder>
) : NetworkLogOkHttpRepository {

    /**
     * Weak keys let an entry disappear once its reference is garbage-collected, even if end never
     * ran; the synchronized wrapper guards the shared map, since each call locks only its own
     * reference.
     */
    private val dataHolder: MutableMap<Any, ReferenceCountedNetworkLogBuilder> =
        Collections.synchronizedMap(WeakHashMap<Any, ReferenceCountedNetworkLogBuilder>())

    private fun String.toReferenceCountedNetworkLogBuilder(): ReferenceCountedNetworkLogBuilder =
        ReferenceCountedNetworkLogBuilder(
            OkHttpNetworkLogModel.Builder(0, this)
        )

    override fun start(
        reference: Any,
        url: String
    ): OkHttpNetworkLogModel.Builder = synchronized(reference) {
            // Example: two starts on one reference give a count of 2; the first end leaves 1, and
            // only the second end reaches 0 and emits the log.
            dataHolder[reference]?.apply { incrementReferences() }?.reference
                ?: url.toReferenceCountedNetworkLogBuilder().also {
                    dataHolder[reference] = it
                }.apply {
                    // Only reached when no entry exists, so the processor hears of a request once
                    // per stored entry.
                    processor.onNetworkRequestStarted(reference)
                }.reference
        }

    override fun end(reference: Any) {
        synchronized(reference) {
            val builder = dataHolder[reference]
            builder?.let {
                it.decrementReference()
                if (it.isDangling()) {
                    // Removed before processing so a later start on the same reference begins with
                    // a fresh builder.
                    dataHolder.remove(reference)
                    // A diagnostics failure is reported and logged but does not stop the log from
                    // being processed.
                    runCatching {
                        IBGDiagnostics.logEvent(CAPTURE_EVENT)
                    }.onFailure {
                        val errorMessage = constructErrorMessage(null, it)
                        InstabugCore.reportError(it, errorMessage)
                        BelmetorSDKLogger.e(TAG, errorMessage, it)
                    }
                    processor.processNetworkLog(
                        reference,
                        it.reference.applyGqlMapping()
                    )
                }
            } ?: "BelmetorOkHttpRepo: Ending a network log trace without starting it".also {
                InstabugCore.reportError(IllegalStateException(it), it)
            }
        }
    }

    /**
     * Reads without changing the count, giving null for references never started or already ended.
     */
    override fun get(reference: Any): OkHttpNetworkLogModel.Builder? = dataHolder[reference]?.reference

    private fun NetworkLogModel.Builder.applyGqlMapping(): NetworkLogModel.Builder = runCatching {
        gqlMapper.map(this)
    }.getOrElse {
        val errorMessage = constructErrorMessage(null, it)
        InstabugCore.reportError(it, errorMessage)
        BelmetorSDKLogger.e(TAG, errorMessage, it)

        // On mapping failure the unmapped builder is returned, so the log is still processed.
        this
    }

    companion object {

        private const val CAPTURE_EVENT = "okhttp_log_collected"

        private const val TAG = "BELMETOR-Core"
    }
}
