/*
 * Adds generated W3C trace headers to a request's headers the first time a network log builder is
 * invalidated, and records the generated trace info on the builder. The factory is asked only
 * while the builder has no injectable headers. Its headers are then merged over a copy of the
 * request's own.
 */
package ai.belmetor.library.networkinterception.externaltrace

import ai.belmetor.library.factory.ParameterizedFactory
import ai.belmetor.library.networkinterception.invalidate.Invalidator
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.networkinterception.model.NetworkLogW3CExternalTraceIdInfo

import java.util.HashMap

internal class ExternalTraceHeadersMerger(
    private val w3cHeadersFactor: ParameterizedFactory<Map<String, String>?,
            NetworkLogW3CExternalTraceIdInfo?>,
) : Invalidator {
    private fun mergeHeaders(
        original: MutableMap<String, String>?,
        additional: Map<String, String>?
    ): MutableMap<String, String>? {
        // Keys in additional overwrite same-named keys in original. A null original yields a new
        // HashMap copy of additional, and a null additional returns original as is.
        additional?.let { additionalMap ->
            original?.putAll(additionalMap) ?: return HashMap(additionalMap)
        }
        return original
    }

    override fun invalidate(
        headers: Map<String, String>?,
        networkLogBuilder: NetworkLogModel.Builder
    ): Map<String, String>? {
        // headers are only generated once per network log
        val headersFactory: ParameterizedFactory<Map<String, String>?,
                NetworkLogW3CExternalTraceIdInfo?>? =
            if (networkLogBuilder.injectableHeaders == null)
                w3cHeadersFactor
            else null
        // A repeat call on the same builder, or a factory returning null, leaves the headers as
        // they came in.
        val injectableHeaders = headersFactory?.create(headers)
            ?: return headers
        networkLogBuilder.injectableHeaders = injectableHeaders
        // attach only the headers that injectable header has generated
        val headersToAttach = injectableHeaders.headers
            ?: return headers
        return mergeHeaders(headers?.toMutableMap(), headersToAttach)
            ?: headers
    }
}
