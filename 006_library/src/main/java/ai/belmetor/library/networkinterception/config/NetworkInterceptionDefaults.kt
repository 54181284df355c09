package ai.belmetor.library.networkinterception.config

/** Defaults of the sanitizing and masking key sets until the backend sends its own (lowercase). */
internal object NetworkInterceptionDefaults {
    /** Query parameters removed from the logs of the SDK's own requests: the app token they carry. */
    fun defaultInstabugSanitizationQueryParams(): Set<String> = setOf("application_token")

    fun defaultV2InstabugSanitizationQueryParams(): Set<String> = defaultInstabugSanitizationQueryParams()

    /** Header values masked when auto masking is on. */
    fun defaultAutoMaskingHeaderKeys(): Set<String> =
        setOf("authorization", "proxy-authorization", "cookie", "set-cookie", "x-api-key", "x-auth-token")

    /** Query parameter values masked when auto masking is on. */
    fun defaultAutoMaskingQueryKeys(): Set<String> =
        setOf("token", "access_token", "refresh_token", "api_key", "apikey", "password", "secret")
}
