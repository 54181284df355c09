/*
 * Holds one captured network response: headers, body, content length and status code, or a
 * client-side throwable and error message when the call failed before a normal reply. Fields are
 * written only through the nested Builder, which wraps one model and changes it in place.
 * newBuilder() first copies the current fields into a new model, so edits made through the
 * returned builder leave this instance untouched.
 */
package ai.belmetor.library.networkinterception.model

open class NetworkLogResponseModel {
    var headers: Map<String, String>? = null
        protected set
    var body: String? = null
        protected set
    var contentLength: Long? = null
        protected set
    var responseCode: Int? = null
        protected set
    var clientSideThrowable: Throwable? = null
        protected set
    var clientSideErrorMessage: String? = null
        protected set

    protected constructor()

    /**
     * The copy is shallow: the headers map and the throwable are the same objects as in origin.
     */
    protected constructor(origin: NetworkLogResponseModel) {
        headers = origin.headers
        body = origin.body
        contentLength = origin.contentLength
        responseCode = origin.responseCode
        clientSideThrowable = origin.clientSideThrowable
        clientSideErrorMessage = origin.clientSideErrorMessage
    }

    /**
     * 현재 값을 복사한 새 모델을 감싼 [Builder]를 돌려줍니다.
     */
    open fun newBuilder(): Builder = Builder(NetworkLogResponseModel(this))

    /**
     * Every setter writes straight into holder, so a model already returned by build() still
     * changes if the same builder is used afterwards.
     */
    open class Builder(private val holder: NetworkLogResponseModel) {
        constructor() : this(NetworkLogResponseModel())

        fun setHeaders(headers: Map<String, String>?): Builder = apply { holder.headers = headers }

        fun getHeaders(): Map<String, String>? = holder.headers

        // The JVM names are needed because this property's default accessors would be getHeaders
        // and setHeaders, which have the same JVM signatures as the explicit methods below.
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

        @get:JvmName("clientSideThrowable")
        val clientSideThrowable: Throwable?
            get() = holder.clientSideThrowable

        fun setBody(body: String?): Builder = apply { holder.body = body }

        fun getBody(): String? = holder.body

        fun setContentLength(contentLength: Long?): Builder =
            apply { holder.contentLength = contentLength }

        fun getContentLength(): Long? = holder.contentLength

        fun setResponseCode(responseCode: Int?): Builder =
            apply { holder.responseCode = responseCode }

        fun getResponseCode(): Int? = holder.responseCode

        fun setClientSideThrowable(clientSideThrowable: Throwable?): Builder =
            apply { holder.clientSideThrowable = clientSideThrowable }

        fun getClientSideThrowable(): Throwable? = holder.clientSideThrowable

        fun setClientSideErrorMessage(message: String?): Builder =
            apply { holder.clientSideErrorMessage = message }

        fun getClientSideErrorMessage(): String? = holder.clientSideErrorMessage

        // Returns holder itself, not a copy.
        open fun build(): NetworkLogResponseModel = holder
    }
}
