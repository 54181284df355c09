/*
 * Builds the W3C trace info for a request from its headers, or returns null while the W3C external
 * trace setting is off. A traceparent header, matched ignoring case, is marked user attached. Its
 * value is kept only when attaching captured ids is enabled. Without one, a fresh trace context is
 * generated, and its id becomes a traceparent header to inject.
 */
package ai.belmetor.library.networkinterception.externaltrace

import ai.belmetor.library.factory.ParameterizedFactory
import ai.belmetor.library.internal.servicelocator.Provider
import ai.belmetor.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import ai.belmetor.library.networkinterception.model.NetworkLogW3CExternalTraceIdInfo

internal class W3CExternalTraceIdInfoFactory(
    private val configProvider: IBGNetworkInterceptionConfigurationProvider,
    private val formatProvider: Provider<GeneratedTraceContext>
) : ParameterizedFactory<Map<String, String>?, NetworkLogW3CExternalTraceIdInfo?> {
    /**
     * The generated id is always recorded and put in the injected header map. Only the attached-id
     * slot depends on the attach-generated setting.
     */
    private fun createGeneratedTraceIdInfo(): NetworkLogW3CExternalTraceIdInfo {
        val traceContext = formatProvider()
        return NetworkLogW3CExternalTraceIdInfo(
            false,
            traceContext.pid,
            traceContext.timestamp,
            traceContext.fullyGeneratedId,
            if (
                configProvider.isAttachingGeneratedW3CExternalTraceIdEnabled()
            )
                traceContext.fullyGeneratedId
            else null,
            headers = mapOf(
                "traceparent" to traceContext.fullyGeneratedId
            )
        )
    }

    /**
     * get trace parent id as string value -> W3C; header names are matched ignoring case
     */
    private fun Map<String, String>.getTraceParentValue() =
        entries.firstOrNull { it.key.equals("traceparent", ignoreCase = true) }?.value

    override fun create(type: Map<String, String>?): NetworkLogW3CExternalTraceIdInfo? {
        if (!configProvider.isW3CNetworkExternalTraceIdEnabled())
            return null
        val traceParent = type?.getTraceParentValue() ?: return createGeneratedTraceIdInfo()
        val isTraceParentIdUserAttached = true
        // a user attached traceparent carries no generated trace data
        val pid = null
        val timestamp = null
        val fullyGeneratedId = null
        val generatedTraceParentId = null
        // The captured value is stored only when that setting is on, and no header map is passed
        // here, so nothing new is injected for a user-attached traceparent.
        val traceParentId =
            if (configProvider.isAttachingCapturedW3CExternalTraceIdEnabled()) traceParent
            else null
        return NetworkLogW3CExternalTraceIdInfo(
            isTraceParentIdUserAttached,
            pid,
            timestamp,
            fullyGeneratedId,
            generatedTraceParentId,
            traceParentId
        )
    }
}
