/*
 * Recognises Apollo GraphQL requests by a request header, looked up after the header keys are
 * lowercased, and reads server errors from the response body.
 */
package ai.belmetor.library.okhttp.v2.gql

import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.networkinterception.model.NetworkLogResponseModel
import ai.belmetor.library.networkinterception.util.lcApolloGQLQuery
import ai.belmetor.library.networkinterception.util.toLowerCaseKeys
import ai.belmetor.library.okhttp.v2.util.isGQlServerError

internal class LegacyApolloGQLMapper : BaseGQLMapper() {

    /**
     * This is null when the request builder, its headers or the header is missing, so the base map
     * leaves the log untouched.
     */
    override val NetworkLogModel.Builder.gqlQuery: String?
        get() = requestBuilder
            ?.headers
            ?.toLowerCaseKeys()
            ?.lcApolloGQLQuery()

    /**
     * A missing body counts as no server error.
     */
    override val NetworkLogResponseModel.Builder.isGqlServerError: Boolean
        get() = body?.isGQlServerError() ?: false
}
