/*
 * Holds the response half of a network log in fields that are read publicly but written through a
 * Builder. A Builder wraps one instance and mutates it in place, and build() returns that same
 * instance rather than a copy, so setter calls made after build() still change the returned model.
 * newBuilder() first copies every field into a fresh instance, so edits through the new builder
 * leave this one untouched, although the headers map and the throwable stay shared references.
 */
package ai.belmetor.library.networkinterception.model

/**
 * Response part of a network log. Values are set through [Builder]; [newBuilder] returns a
 * builder over a copy of this instance.
 */
open class NetworkLogResponseModel protected constructor() {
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
    /**
     * Unlike the nullable fields it defaults to false, so a model whose builder never set it
     * reports not canceled.
     */
    var isCanceled: Boolean = false
        protected set

    /**
     * Copies each field by reference. A field added to the class must also be copied here, or
     * newBuilder() silently drops its value.
     */
    protected constructor(origin: NetworkLogResponseModel) : this() {
        headers = origin.headers
        body = origin.body
        contentLength = origin.contentLength
        responseCode = origin.responseCode
        clientSideThrowable = origin.clientSideThrowable
        clientSideErrorMessage = origin.clientSideErrorMessage
        isCanceled = origin.isCanceled
    }

    open fun newBuilder(): Builder = Builder(NetworkLogResponseModel(this))

    /**
     * The holder is the very object build() returns. The no-argument constructor starts from an
     * empty model with every nullable field null and isCanceled false.
     */
    open class Builder(private val holder: NetworkLogResponseModel) {

        constructor() : this(NetworkLogResponseModel())

        fun setHeaders(headers: Map<String, String>?): Builder = apply {
            holder.headers = headers
        }

        fun getHeaders(): Map<String, String>? = holder.headers

        fun setBody(body: String?): Builder = apply { holder.body = body }

        fun getBody(): String? = holder.body

        fun setContentLength(contentLength: Long?): Builder = apply {
            holder.contentLength = contentLength
        }

        fun getContentLength(): Long? = holder.contentLength

        fun setResponseCode(responseCode: Int?): Builder = apply {
            holder.responseCode = responseCode
        }

        fun getResponseCode(): Int? = holder.responseCode

        fun setClientSideThrowable(clientSideThrowable: Throwable?): Builder = apply {
            holder.clientSideThrowable = clientSideThrowable
        }

        fun getClientSideThrowable(): Throwable? = holder.clientSideThrowable

        fun setClientSideErrorMessage(message: String?): Builder = apply {
            holder.clientSideErrorMessage = message
        }

        fun getClientSideErrorMessage(): String? = holder.clientSideErrorMessage

        fun setClientSideCanceled(isCanceled: Boolean): Builder = apply {
            holder.isCanceled = isCanceled
        }

        fun isCanceled(): Boolean = holder.isCanceled

        // Hands out the wrapped holder itself, so any later use of this builder changes the model
        // already returned.
        open fun build(): NetworkLogResponseModel = holder
    }
}
