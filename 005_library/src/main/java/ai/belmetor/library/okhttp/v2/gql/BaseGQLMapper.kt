/*
 * Converts a network log builder into a GraphQL log when a subclass recognises it. Subclasses
 * supply how to find the query and how to detect a server error. map marks the client as 1, then
 * wraps the request and response builders in GraphQL builders. Any exception is reported and
 * logged, and the same builder is returned, so any steps finished before the throw stay applied.
 */
package ai.belmetor.library.okhttp.v2.gql

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.map.Mapper
import ai.belmetor.library.networkinterception.gql.model.GqlNetworkLogRequestModel
import ai.belmetor.library.networkinterception.gql.model.GqlNetworkLogResponseModel
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.networkinterception.model.NetworkLogRequestModel
import ai.belmetor.library.networkinterception.model.NetworkLogResponseModel
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage

internal abstract class BaseGQLMapper : Mapper<NetworkLogModel.Builder, NetworkLogModel.Builder> {

    /**
     * Will be null if the request is not a GQL one
     */
    abstract val NetworkLogModel.Builder.gqlQuery: String?

    abstract val NetworkLogResponseModel.Builder.isGqlServerError: Boolean

    /**
     * The builder is changed in place and always returned, whether or not it was recognised as
     * GraphQL.
     */
    override fun map(from: NetworkLogModel.Builder): NetworkLogModel.Builder {
        runCatching {
            from.gqlQuery?.let {
                // Client id 1 is the marker CompositeGqlMapper checks to stop running further
                // mappers.
                from.setClient(1)
                from.convertRequestToGqlRequest(it)
                from.convertResponseToGqlResponse()
            }
        }.onFailure {
            val errorMessage = constructErrorMessage(null, it)
            InstabugCore.reportError(it, errorMessage)
            BelmetorSDKLogger.e("BELMETOR-Core", errorMessage, it)
        }
        return from
    }

    /**
     * This does nothing when there is no request builder. Otherwise the current request is built
     * and then re-wrapped with the query set.
     */
    private fun NetworkLogModel.Builder.convertRequestToGqlRequest(gqlQuery: String) = requestBuilder?.let {
        setRequestBuilder(GqlNetworkLogRequestModel.Builder(it.build()).setQuery(gqlQuery) as NetworkLogRequestModel.Builder)
    }

    private fun NetworkLogModel.Builder.convertResponseToGqlResponse() = responseBuilder?.let {
        // isGqlServerError is read from the old response builder before that builder is replaced.
        setResponseBuilder(GqlNetworkLogResponseModel.Builder(it.build()).setIsServerError(it.isGqlServerError) as NetworkLogResponseModel.Builder)
    }
}
