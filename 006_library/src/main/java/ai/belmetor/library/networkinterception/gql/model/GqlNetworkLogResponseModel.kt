/*
 * Adds a server-error flag to the response log model, with a builder that edits one held instance.
 * newBuilder copies the base response fields and the flag into a new holder. build returns that
 * holder without copying, so setter calls made after build still change the built model.
 */
package ai.belmetor.library.networkinterception.gql.model

import ai.belmetor.library.networkinterception.model.NetworkLogResponseModel

class GqlNetworkLogResponseModel : NetworkLogResponseModel {
    var isServerError = false
        private set

    private constructor() : super()

    /**
     * A non-GraphQL origin keeps the default false flag.
     */
    private constructor(origin: NetworkLogResponseModel) : super(origin) {
        if (origin is GqlNetworkLogResponseModel) {
            this.isServerError = origin.isServerError
        }
    }

    override fun newBuilder(): Builder {
        return Builder(GqlNetworkLogResponseModel(this))
    }

    class Builder : NetworkLogResponseModel.Builder {
        private val holder: GqlNetworkLogResponseModel

        constructor() : this(GqlNetworkLogResponseModel())

        constructor(holder: GqlNetworkLogResponseModel) : super(holder) {
            this.holder = holder
        }

        constructor(baseModel: NetworkLogResponseModel) : this(GqlNetworkLogResponseModel(baseModel))

        fun setIsServerError(isServerError: Boolean) = apply {
            holder.isServerError = isServerError
        }

        fun isServerError() = holder.isServerError

        override fun build(): GqlNetworkLogResponseModel {
            return holder
        }
    }
}
