/*
 * Adds a nullable client error code and server error message to the response log model, with a
 * builder that writes into one held instance. newBuilder copies the base fields and both error
 * fields into a new holder, so builder edits do not change the source model. build returns the
 * holder itself.
 */
package ai.belmetor.library.networkinterception.grpc.model

import ai.belmetor.library.networkinterception.model.NetworkLogResponseModel

 class GrpcNetworkLogResponseModel : NetworkLogResponseModel {
    var clientErrorCode: Int? = null
        private set
    var serverErrorMessage: String? = null
        private set

    private constructor() : super()
    /**
     * Both error fields are copied together, and only when the origin is a gRPC response;
     * otherwise both remain null.
     */
    private constructor(origin: NetworkLogResponseModel) : super(origin) {
        if (origin is GrpcNetworkLogResponseModel) {
            this.clientErrorCode = origin.clientErrorCode
            this.serverErrorMessage = origin.serverErrorMessage
        }
    }

    class Builder : NetworkLogResponseModel.Builder {
        private val holder: GrpcNetworkLogResponseModel

        constructor() : this(GrpcNetworkLogResponseModel())

        constructor(holder : GrpcNetworkLogResponseModel) : super(holder) {
            this.holder = holder
        }

        fun setClientErrorCode(clientErrorCode: Int?) = apply {
            holder.clientErrorCode = clientErrorCode
        }

        fun getClientErrorCode() = holder.clientErrorCode

        fun setServerErrorMessage(serverErrorMessage: String?) = apply {
            holder.serverErrorMessage = serverErrorMessage
        }

        fun getServerErrorMessage() = holder.serverErrorMessage

        override fun build(): GrpcNetworkLogResponseModel {
            return holder
        }
    }

   override fun newBuilder() = Builder(GrpcNetworkLogResponseModel(this))
}
