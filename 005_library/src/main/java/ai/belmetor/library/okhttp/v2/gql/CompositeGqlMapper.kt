/*
 * Runs a list of GraphQL mappers in order over one log builder, gated by the v2 GraphQL
 * configuration flag. If a failure escapes, it is reported and logged, and the original builder is
 * returned.
 */
package ai.belmetor.library.okhttp.v2.gql

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.map.Mapper
import ai.belmetor.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage

internal class CompositeGqlMapper(
    private val configurations: IBGNetworkInterceptionConfigurationProvider,
    private var mappers: List<Mapper<NetworkLogModel.Builder, NetworkLogModel.Builder>>,
) : Mapper<NetworkLogModel.Builder, NetworkLogModel.Builder> {

    override fun map(from: NetworkLogModel.Builder): NetworkLogModel.Builder {
        // When the feature is off, no mapper runs and the builder comes back unchanged.
        if (!configurations.v2GqlFeatureAvailable) return from
        return runCatching {
            invokeMappers(from)
        }.onFailure {
            val errorMessage = constructErrorMessage(null, it)
            InstabugCore.reportError(it, errorMessage)
            BelmetorSDKLogger.e("BELMETOR-Core", errorMessage, it)
        }.getOrNull() ?: from
    }

    /**
     * With the mappers [legacy, body-based], a header match in the legacy mapper sets client id 1,
     * so the body-based mapper is skipped.
     */
    private fun invokeMappers(model: NetworkLogModel.Builder): NetworkLogModel.Builder {
        var mapped = model
        mappers.forEach { mapper ->
            // Once a mapper marked the log as GraphQL (client id 1), the rest are skipped
            if (mapped.clientId != 1) {
                // A null result keeps the previous builder rather than dropping it.
                mapped = mapper.map(mapped) ?: mapped
            }
        }
        return mapped
    }
}
