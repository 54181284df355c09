/*
 * Holds one captured network call (client kind, URL, start time, duration, trace headers, request
 * and response) and produces edited copies through a nested Builder. newBuilder shallow-copies the
 * model into a new holder. The Builder then turns the holder's request and response into their own
 * builders via newBuilder, so nested edits go to copies. build writes those sub-builders' results
 * back into the holder and returns it.
 */
package ai.belmetor.library.networkinterception.model

open class NetworkLogModel {
    /**
     * Unlike the other fields, clientId has a public setter, so it can be changed outside the
     * builder.
     */
    @NetworkClient
    var clientId: Int = -1
    var url: String = ""
        protected set
    var startTimestampMs: Long = -1L
        protected set
    var durationMus: Long = 0
        protected set
    var injectableHeaders: NetworkLogW3CExternalTraceIdInfo? = null
        protected set
    var request: NetworkLogRequestModel? = null
        protected set
    var response: NetworkLogResponseModel? = null
        protected set
    var userModified: Boolean = false
        protected set

    protected constructor(@NetworkClient clientId: Int, pUrl: String) {
        this.clientId = clientId
        url = pUrl
    }

    /**
     * Copies references only: request and response stay shared with origin until a Builder's build
     * replaces them.
     */
    protected constructor(origin: NetworkLogModel) :  this(origin.clientId, origin.url) {
        this.startTimestampMs = origin.startTimestampMs
        this.durationMus = origin.durationMus
        this.injectableHeaders = origin.injectableHeaders
        this.request = origin.request
        this.response = origin.response
        this.userModified = origin.userModified
    }

    open fun newBuilder(): Builder {
        return Builder(NetworkLogModel(this))
    }

    open class Builder {
        private val holder: NetworkLogModel
        @NetworkClient
        val clientId: Int
            get() = holder.clientId
        var requestBuilder: NetworkLogRequestModel.Builder? = null
            protected set
        var responseBuilder: NetworkLogResponseModel.Builder? = null
            private set

        constructor(holder: NetworkLogModel) {
            this.holder = holder

            // A null request or response leaves the matching sub-builder null, so build keeps that
            // part null.
            requestBuilder = this.holder.request?.newBuilder()
            responseBuilder = this.holder.response?.newBuilder()
        }

        constructor(@NetworkClient clientId: Int, url: String) : this(NetworkLogModel(clientId, url)) {
        }

        fun setClient(@NetworkClient client: Int) = apply {
            holder.clientId = client
        }

        fun getUrl() = holder.url

        /**
         * The JvmName renames let the url property coexist with the explicit getUrl and setUrl
         * functions, whose JVM signatures would otherwise clash; the timestamp, duration and
         * header properties below follow the same rule.
         */
        @get:JvmName("url")
        @set:JvmName("url")
        var url: String
            get() = holder.url
            set(value) {
                holder.url = value
            }

        @get:JvmName("startTimestampMs")
        val startTimestampMs: Long
            get() = holder.startTimestampMs

        @get:JvmName("durationMus")
        val durationMus: Long
            get() = holder.durationMus

        @get:JvmName("injectableHeaders")
        @set:JvmName("injectableHeaders")
        var injectableHeaders: NetworkLogW3CExternalTraceIdInfo?
            get() = holder.injectableHeaders
            set(value) {
                holder.injectableHeaders = value
            }

        fun setUrl(url: String) = apply {
            holder.url = url
        }

        open fun setStartTimeStampMs(timeStamp: Long) = apply {
            holder.startTimestampMs = timeStamp
        }

        fun getStartTimestampMs() = holder.startTimestampMs

        open fun setDurationMus(duration: Long) = apply {
            holder.durationMus = duration
        }

        fun getDurationMus() = holder.durationMus

        fun setInjectableHeaders(injectableHeaders: NetworkLogW3CExternalTraceIdInfo?) = apply {
            holder.injectableHeaders = injectableHeaders
        }

        fun getInjectableHeaders(): NetworkLogW3CExternalTraceIdInfo? {
            return holder.injectableHeaders
        }

        /**
         * Replacing a sub-builder discards edits made through the previous one, since build reads
         * only the current builder.
         */
        fun setRequestBuilder(requestBuilder: NetworkLogRequestModel.Builder?) = apply {
            this.requestBuilder = requestBuilder
        }

        fun setResponseBuilder(responseBuilder: NetworkLogResponseModel.Builder?) = apply {
            this.responseBuilder = responseBuilder
        }

        fun setUserModified(userModified: Boolean) = apply {
            holder.userModified = userModified
        }

        fun getUserModified() = holder.userModified

        /**
         * Each build overwrites request and response from the current sub-builders. For example,
         * after setResponseBuilder(null) the built model has a null response even if the original
         * had one. The holder itself is returned, so later setter calls still change it.
         */
        open fun build(): NetworkLogModel {
            holder.request = requestBuilder?.build()
            holder.response = responseBuilder?.build()
            return holder
        }
    }
}
