/*
 * Adds an optional GraphQL query string to the request log model, with a builder that edits one
 * held instance in place. newBuilder copies this model (base request fields plus query) into a
 * fresh holder, so builder edits leave the original untouched; build returns that holder itself.
 */
package ai.belmetor.library.networkinterception.gql.model

import ai.belmetor.library.networkinterception.model.NetworkLogRequestModel

class GqlNetworkLogRequestModel : NetworkLogRequestModel {
    var query: String? = null
        private set

    private constructor() : super()

    /**
     * Only a GraphQL origin carries a query; any other origin leaves it null.
     */
    private constructor(origin: NetworkLogRequestModel) : super(origin) {
        if (origin is GqlNetworkLogRequestModel) {
            this.query = origin.query
        }
    }

    override fun newBuilder(): Builder {
        return Builder(GqlNetworkLogRequestModel(this))
    }

    class Builder : NetworkLogRequestModel.Builder {
        private val holder: GqlNetworkLogRequestModel

        constructor() : this(GqlNetworkLogRequestModel())

        constructor(holder: GqlNetworkLogRequestModel) : super(holder) {
            this.holder = holder
        }

        constructor(baseModel: NetworkLogRequestModel) : this(GqlNetworkLogRequestModel(baseModel))

        fun setQuery(query: String?) = apply {
            holder.query = query
        }

        fun getQuery() = holder.query

        override fun build(): GqlNetworkLogRequestModel {
            return holder
        }
    }
}
