/*
 * Tracks one APM log per OkHttp Call, from createNetworkLog until finishNetworkLog.
 * finishNetworkLog removes the log from the map, fills in its duration and error name, and passes
 * it through the sanitizer to APMNetworkLogStore. The store gets nothing when the sanitizer
 * returns null. Every map access is synchronized on the map. getExternalTraceHeaders returns the
 * W3C headers even when the call has no log.
 */
package ai.belmetor.library.apm_network_log_repository

import ai.belmetor.apm.model.APMNetworkLog
import ai.belmetor.apm.networkinterception.APMNetworkLogStore
import ai.belmetor.library.apmokhttplogger.model.NetworkLog
import ai.belmetor.library.factory.ParameterizedFactory
import ai.belmetor.library.networkinterception.model.NetworkLogW3CExternalTraceIdInfo
import ai.belmetor.library.sanitize.Sanitizer
import okhttp3.Call
import java.util.WeakHashMap
import java.util.concurrent.TimeUnit

/** Keeps each OkHttp call's APM log from its start to its end, then sanitizes and stores it. */
internal class NetworkLogRepositoryImpl(
    private val sanitizer: Sanitizer<APMNetworkLog>,
    private val w3cInfoFactory: ParameterizedFactory<Map<String, String>?, NetworkLogW3CExternalTraceIdInfo?>,
) : NetworkLogRepository {
    /**
     * Weak keys let a Call that is never finished drop its entry. Creating a log twice for one
     * Call keeps only the second log.
     */
    private val logs = WeakHashMap<Call, APMNetworkLog>()

    override fun createNetworkLog(call: Call): NetworkLog = APMNetworkLog().also { synchronized(logs) { logs[call] = it } }

    override fun getNetworkLog(call: Call): NetworkLog? = synchronized(logs) { logs[call] }

    override fun finishNetworkLog(call: Call, ex: Exception?) {
        val log = synchronized(logs) { logs.remove(call) } ?: return
        // Expects both nano times to be set on the log. For example, start 1_000_000 and end
        // 3_500_000 give 2_500 microseconds.
        log.totalDuration = TimeUnit.NANOSECONDS.toMicros(log.endNanoTime - log.startNanoTime)
        if (ex != null && log.errorMessage == null) log.errorMessage = ex.javaClass.simpleName
        sanitizer.sanitize(log)?.let { APMNetworkLogStore.insert(it) }
    }

    override fun getExternalTraceHeaders(call: Call, headerValue: String?): List<Pair<String, String>>? {
        val info = w3cInfoFactory.create(headerValue?.let { mapOf("traceparent" to it) }) ?: return null
        (getNetworkLog(call) as? APMNetworkLog)?.apply {
            generatedW3CTraceId = info.syncableGeneratedTraceId
            capturedW3CTraceId = info.syncableCapturedTraceId
        }
        return info.headers?.toList()
    }
}
