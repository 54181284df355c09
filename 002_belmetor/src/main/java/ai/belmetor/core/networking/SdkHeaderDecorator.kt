package ai.belmetor.core.networking

/**
 * Always-attached decorator: emits `IBG-OS: android`, `IBG-PLATFORM: android`,
 * and `IBG-SDK-VERSION: <sdkVersion>`.
 *
 * @param sdkVersion SDK version emitted on `IBG-SDK-VERSION`.
 */
@OptIn(InternalCoreApi::class)
class SdkHeaderDecorator(
    private val sdkVersion: String,
) : RequestInterceptor {
    override fun intercept(request: HttpRequest): HttpRequest {
        // Only the SDK version varies per instance; both platform values are fixed.
        val platformHeaders =
            mapOf(
                "IBG-SDK-VERSION" to sdkVersion,
                "IBG-OS" to "android",
                "IBG-PLATFORM" to "android",
            )
        // Builds a new request instead of changing the input. Method, endpoint, query params, body
        // and compress flag are passed through as they are.
        return HttpRequest
            .HttpRequestBuilder()
            .setMethod(request.method)
            .setEndpoint(request.endpoint)
            // Decorator-supplied headers first, then caller-supplied ones.
            .addHeaders(platformHeaders)
            .addHeaders(request.headers)
            .addQueryParams(request.queryParams)
            .setBody(request.body)
            .setCompress(request.compress)
            .build()
    }

    companion object
}
