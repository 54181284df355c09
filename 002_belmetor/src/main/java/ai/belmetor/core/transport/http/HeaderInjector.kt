package ai.belmetor.core.transport.http

import ai.belmetor.core.networking.HttpRequest
import ai.belmetor.core.networking.RequestInterceptor
import ai.belmetor.core.transport.model.EnvelopeContext

/**
 * An interceptor that injects common IBG headers into every outgoing request.
 *
 * @param context The [EnvelopeContext] containing session and environment info.
 */
internal class HeaderInjector(private val context: EnvelopeContext) : RequestInterceptor {

    companion object {
        /** Request header key for the IBG application token. */
        private const val HEADER_APP_TOKEN = "IBG-APP-TOKEN"

        /** Request header key for the IBG application version. */
        private const val HEADER_APP_VERSION = "IBG-APP-VERSION"

        /** Request header key for the IBG SDK version. */
        private const val HEADER_SDK_VERSION = "IBG-SDK-VERSION"

        /** Request header key for the operating system name. */
        private const val HEADER_OS = "IBG-OS"

        /** Request header key for the operating system version. */
        private const val HEADER_OS_VERSION = "IBG-OS-VERSION"

        /** Request header key for the raw session ID. */
        private const val HEADER_RAW_SESSION_ID = "IBG-RAW-SESSION-ID"

        /** Request header key for the launch ID. */
        private const val HEADER_LAUNCH_ID = "IBG-LAUNCH-ID"

        /** Request header key for the app variant. */
        private const val HEADER_APP_VARIANT = "IBG-APP-VARIANT"

        /** Request header key for the IBG platform. */
        private const val HEADER_PLATFORM = "IBG-PLATFORM"

        /** Value for the platform header. */
        private const val VALUE_PLATFORM_ANDROID = "android"
    }

    /**
     * Builds a new request instead of modifying the incoming one. Method, endpoint, body, query
     * params and the compress flag are copied unchanged.
     */
    override fun intercept(request: HttpRequest): HttpRequest {
        // Values come from the context given at construction, so every request through this
        // injector carries the same session and launch IDs. The variant header is left out
        // entirely when appVariant is null, rather than sent empty.
        val injectedHeaders = buildMap {
            put(HEADER_APP_TOKEN, context.appToken)
            put(HEADER_APP_VERSION, context.appVersion)
            put(HEADER_SDK_VERSION, context.sdkVersion)
            put(HEADER_OS, context.os)
            put(HEADER_OS_VERSION, context.osVersion)
            put(HEADER_RAW_SESSION_ID, context.rawSessionId)
            put(HEADER_LAUNCH_ID, context.launchId)
            context.appVariant?.let { put(HEADER_APP_VARIANT, it) }
            // Always "android", whatever context.os holds.
            put(HEADER_PLATFORM, VALUE_PLATFORM_ANDROID)
        }

        // Create a new request with the injected headers.
        // Headers in the original request take precedence over injected ones.
        return HttpRequest.HttpRequestBuilder()
            .setMethod(request.method)
            .setEndpoint(request.endpoint)
            .addHeaders(injectedHeaders) // Add injected headers first
            .addHeaders(request.headers) // Then add original headers, allowing overrides
            .setBody(request.body)
            .addQueryParams(request.queryParams)
            .setCompress(request.compress)
            .build()
    }
}
