/*
 * Adds a gRPC method name to the request log model, with a builder over one held instance.
 * newBuilder copies the base fields and grpcMethod into a new holder, and build returns that
 * holder without copying.
 */
package ai.belmetor.library.networkinterception.grpc.model

import ai.belmetor.library.networkinterception.model.NetworkLogRequestModel

 class GrpcNetworkLogRequestModel : NetworkLogRequestModel {
    var grpcMethod: String? = null
        private set

    private constructor() : super()
    /**
     * The base constructor has already copied headers, body, content length and method; grpcMethod
     * is copied only from a gRPC origin and otherwise stays null.
     */
    private constructor(origin: NetworkLogRequestModel) : super(origin) {
        if (origin is GrpcNetworkLogRequestModel) {
            this.grpcMethod = origin.grpcMethod
        }
    }

    class Builder : NetworkLogRequestModel.Builder {
        private val holder: GrpcNetworkLogRequestModel

        constructor() : this(GrpcNetworkLogRequestModel())

        constructor(holder : GrpcNetworkLogRequestModel) : super(holder) {
            this.holder = holder
        }

        fun setGRPCMethod(grpcMethod: String?) = apply {
            holder.grpcMethod = grpcMethod
        }

        fun getGrpcMethod() = holder.grpcMethod

        override fun build(): GrpcNetworkLogRequestModel {
            return holder
        }
    }

   override fun newBuilder(): Builder {
        return Builder(GrpcNetworkLogRequestModel(this))
    }
}
