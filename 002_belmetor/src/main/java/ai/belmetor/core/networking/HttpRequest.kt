/*
 * Describes one HTTP request as an immutable value assembled through a mutable builder. Callers
 * chain the builder's setters, each returning the same builder, then call build, which snapshots
 * the collected headers and query parameters into the request.
 */
package ai.belmetor.core.networking

/**
 * HTTP request model, built through [HttpRequest.HttpRequestBuilder].
 */
public data class HttpRequest(
    public val method: HttpMethod,
    public val endpoint: String,
    public val headers: Map<String, String>,
    public val queryParams: Map<String, String>,
    public val body: RequestBody?,
    public val compress: Boolean,
    public val connectTimeoutMs: Int?,
    public val readTimeoutMs: Int?,
) {
    /**
     * Starts as a GET to an empty endpoint with no body, compression on and both timeouts null;
     * each setter changes this instance and returns it.
     */
    public class HttpRequestBuilder {
        private var method: HttpMethod = HttpMethod.GET
        private var endpoint: String = ""
        private val headers: MutableMap<String, String> = mutableMapOf()
        private val queryParams: MutableMap<String, String> = mutableMapOf()
        private var body: RequestBody? = null
        private var compress: Boolean = true
        private var connectTimeoutMs: Int? = null
        private var readTimeoutMs: Int? = null

        public fun setMethod(method: HttpMethod): HttpRequestBuilder = apply { this.method = method }

        public fun setEndpoint(endpoint: String): HttpRequestBuilder = apply { this.endpoint = endpoint }

        /**
         * A repeated name replaces the earlier value; names match exactly, so "Accept" and
         * "accept" become two separate headers.
         */
        public fun addHeader(name: String, value: String): HttpRequestBuilder =
            apply {
                headers[name] = value
            }

        public fun addHeaders(headers: Map<String, String>): HttpRequestBuilder =
            apply {
                this.headers.putAll(headers)
            }

        public fun addQueryParam(name: String, value: String): HttpRequestBuilder =
            apply {
                queryParams[name] = value
            }

        /**
         * Entries in params overwrite existing keys, so addQueryParam("page", "1") followed by
         * addQueryParams(mapOf("page" to "2")) leaves page=2.
         */
        public fun addQueryParams(params: Map<String, String>): HttpRequestBuilder =
            apply {
                queryParams.putAll(params)
            }

        public fun setBody(body: RequestBody?): HttpRequestBuilder = apply { this.body = body }

        public fun setCompress(compress: Boolean): HttpRequestBuilder = apply { this.compress = compress }

        /**
         * toMap copies both maps, so later calls on this builder do not change a request already
         * built.
         */
        public fun build(): HttpRequest =
            HttpRequest(
                method = method,
                endpoint = endpoint,
                headers = headers.toMap(),
                queryParams = queryParams.toMap(),
                body = body,
                compress = compress,
                connectTimeoutMs = connectTimeoutMs,
                readTimeoutMs = readTimeoutMs,
            )
    }
}
