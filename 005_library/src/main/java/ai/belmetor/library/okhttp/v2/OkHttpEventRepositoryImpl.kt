/*
 * Records timed lifecycle events for each OkHttp call and hands them to a network-log repository
 * when the call finishes. callStart must come first: it stores the provider's repository and an
 * empty event list in a map keyed by the call. Each later callback then appends an OkHttpEvent
 * with a TimeCapture, under a lock on that map. A null map value marks a call whose collection is
 * off, and its callbacks are ignored. callEnd or callFailed removes the entry, attaches the list
 * to the repository's record and ends it.
 */
package ai.belmetor.library.okhttp.v2

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.internal.servicelocator.Provider
import ai.belmetor.library.model.TimeCapture
import ai.belmetor.library.networkinterception.okhttp.model.OkHttpEvent
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage
import okhttp3.Call
import java.util.WeakHashMap

internal class OkHttpEventRepositoryImpl(
    private val repositoryProvider: Provider<NetworkLogOkHttpRepository?>,
    private val maxEventCount: Int
) : OkHttpEventRepository {

    /**
     * Weak keys let an entry disappear once its Call is garbage collected; a key mapped to null is
     * kept apart from a missing key, so a stopped call is not started again.
     */
    private val data = WeakHashMap<Call, Pair<NetworkLogOkHttpRepository, MutableList<OkHttpEvent>>?>()

    /**
     * The provider is asked again on every read, so a null result at call start leaves that call
     * uncaptured.
     */
    private val networkLogRepository get() = repositoryProvider()

    override fun callStart(reference: Call) {
        runCatching {
            // containsKey rather than a value check means a repeated callStart, or one after
            // collection was stopped, starts nothing.
            synchronized(data) { if (!data.containsKey(reference)) startCapturing(reference) }
        }.onFailure {
            val message = constructErrorMessage(null, it)
            InstabugCore.reportError(it, message)
            BelmetorSDKLogger.e("BELMETOR-Core", message, it)
        }.onFailure {
            // Runs after the reporting above and marks the call stopped, so later callbacks for it
            // add nothing.
            stopEventCollection(reference)
        }
    }

    // Event types are passed as their raw integer codes.
    override fun dnsStart(reference: Call) = handleEvent(reference) {
        0
    }

    override fun dnsEnd(reference: Call) = handleEvent(reference) {
        1
    }

    override fun connectStart(reference: Call) = handleEvent(reference) {
        2
    }

    override fun secureConnectStart(reference: Call) = handleEvent(reference) {
        3
    }

    override fun secureConnectEnd(reference: Call) = handleEvent(reference) {
        4
    }

    override fun connectEnd(reference: Call) = handleEvent(reference) {
        5
    }

    override fun connectFailed(reference: Call) = handleEvent(reference) {
        6
    }

    override fun requestHeadersStart(reference: Call) = handleEvent(reference) {
        7
    }

    override fun requestHeadersEnd(reference: Call) = handleEvent(reference) {
        8
    }

    override fun requestBodyStart(reference: Call) = handleEvent(reference) {
        9
    }

    override fun requestBodyEnd(reference: Call) = handleEvent(reference) {
        10
    }

    override fun requestFailed(reference: Call) = handleEvent(reference) {
        11
    }

    override fun responseHeadersStart(reference: Call) = handleEvent(reference) {
        12
    }

    override fun responseHeadersEnd(reference: Call) = handleEvent(reference) {
        13
    }

    override fun responseBodyStart(reference: Call) = handleEvent(reference) {
        14
    }

    override fun responseBodyEnd(reference: Call) = handleEvent(reference) {
        15
    }

    override fun responseFailed(reference: Call) = handleEvent(reference) {
        16
    }

    override fun callEnd(reference: Call) {
        endCapturing(reference)
    }

    override fun callFailed(reference: Call) {
        handleEvent(reference) {
            // The failure event is added before endCapturing removes the entry; in the other order
            // handleEvent would find no entry and drop it.
            17
        }
        endCapturing(reference)
    }

    private inline fun handleEvent(
        reference: Call,
        eventFactory: () -> Int
    ) {
        runCatching {
            synchronized(data) {
                // A missing or null entry makes this a no-op, so events before callStart or after
                // a stop are dropped.
                data[reference]?.second?.validateAndAddEvent(
                    reference, eventFactory
                )
            }
        }.onFailure {
            val message = constructErrorMessage(null, it)
            InstabugCore.reportError(it, message)
            BelmetorSDKLogger.e("BELMETOR-Core", message, it)
        }.onFailure {
            stopEventCollection(reference)
        }
    }

    private fun startCapturing(reference: Call) {
        networkLogRepository?.let { repository ->
            data[reference] = repository to mutableListOf()
            repository.start(reference, reference.request().url.toString())
        } ?: run {
            // Storing null instead of leaving the key absent keeps callStart from retrying this
            // call.
            data[reference] = null
        }
    }

    // Stops collecting for the call once the event limit is reached.
    private inline fun MutableList<OkHttpEvent>.validateAndAddEvent(
        reference: Call, eventFactory: () -> Int
    ) = takeIf { size < maxEventCount }?.add(
        OkHttpEvent(eventFactory(), TimeCapture())
    ) ?: stopEventCollection(reference)

    /**
     * Reached from the event limit too: with maxEventCount 3, the fourth event sees size 3, is not
     * added, and collection stops here.
     */
    private fun stopEventCollection(reference: Call) {
        // put returns the previous pair, so only a still-active entry has its repository ended and
        // repeated stops end it once; its collected events are never passed to setOkHttpEvents.
        synchronized(data) { data.put(reference, null) }?.first?.end(reference)
    }

    private fun endCapturing(reference: Call) {
        runCatching {
            // A null (stopped) entry skips both calls below, since end already ran when it was
            // stopped.
            synchronized(data) { data.remove(reference) }?.run {
                // If the repository has no record for the call, the events are dropped but end
                // still runs.
                first.get(reference)?.setOkHttpEvents(second)
                first.end(reference)
            }
        }.onFailure {
            val message = constructErrorMessage(null, it)
            InstabugCore.reportError(it, message)
            BelmetorSDKLogger.e("BELMETOR-Core", message, it)
        }
    }
}
