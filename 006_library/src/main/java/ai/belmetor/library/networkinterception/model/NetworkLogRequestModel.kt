/*
 * Carries a logged request's headers, body, content length and method, with a builder that edits
 * one held instance; the GraphQL and gRPC request models subclass both. newBuilder first copies
 * the fields into a new instance, so the model it is called on stays unchanged, while build hands
 * back the edited holder without copying.
 */
package ai.belmetor.library.networkinterception.model

open class NetworkLogRequestModel protected constructor() {
    var headers: Map<String, String>? = null
        protected set
    var body: String? = null
        protected set
    var contentLength: Long? = null
        protected set
    var method: String? = null
        protected set

    /**
     * Shallow copy: the headers map object is shared with origin, so a mutable map passed in shows
     * changes in both models.
     */
    protected constructor(origin: NetworkLogRequestModel) : this() {
        this.headers = origin.headers
        this.body = origin.body
        this.contentLength = origin.contentLength
        this.method = origin.method
    }

    open fun newBuilder(): Builder {
        return Builder(NetworkLogRequestModel(this))
    }

    open class Builder {

        private val holder: NetworkLogRequestModel

        constructor() : this(NetworkLogRequestModel())

        constructor(holder: NetworkLogRequestModel) {
            this.holder = holder
        }

        fun setHeaders(headers: Map<String, String>?) = apply {
            holder.headers = headers
        }

        fun getHeaders() = holder.headers

        /**
         * Renamed JVM accessors avoid clashing with getHeaders and setHeaders; body below does the
         * same for setBody and getBody.
         */
        @get:JvmName("headers")
        @set:JvmName("headers")
        var headers: Map<String, String>?
            get() = holder.headers
            set(value) {
                holder.headers = value
            }

        @get:JvmName("body")
        @set:JvmName("body")
        var body: String?
            get() = holder.body
            set(value) {
                holder.body = value
            }

        fun setBody(body: String?) = apply {
            holder.body = body
        }

        fun getBody() = holder.body

        fun setContentLength(contentLength: Long?) = apply {
            holder.contentLength = contentLength
        }

        fun getContentLength() = holder.contentLength

        fun getMethod() = holder.method

        fun setMethod(method: String?) = apply {
            holder.method = method
        }

        open fun build(): NetworkLogRequestModel {
            return holder
        }
    }
}
