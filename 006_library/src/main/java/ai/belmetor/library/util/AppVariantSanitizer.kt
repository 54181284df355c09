package ai.belmetor.library.util

internal object AppVariantSanitizer {
    // the maximum number of characters that can be added with the AppVariant
    private const val MAX_ALLOWED_APP_VARIANT_LENGTH = 30

    /**
     * Sanitizes the provided App Variant string.
     *
     * 1. Parameter Validation:
     *    - If the `appVariant` is `null` or blank, a warning message is logged,
     *      indicating that the `AppVariant` string cannot be empty, and the
     *      method returns `null` to prevent further processing.
     *
     * 2. Trimming:
     *    - If the input string contains leading or trailing spaces, they are
     *      removed using the `trim()` method.
     *    - If the resulting string is empty after trimming, a warning is logged,
     *      and the method returns `null`.
     *
     * 3. Length Validation:
     *    - If the input string exceeds the allowed maximum length, it is truncated
     *      to the maximum allowed length.
     *    - A warning message is logged, notifying the user that the string has been
     *      trimmed due to exceeding the allowed limit. No Exception is thrown.
     *
     * @param appVariant The input string to be sanitized.
     * @return A sanitized string, or `null` if the input is invalid or empty.
     */
    @JvmStatic
    fun sanitizeAppVariant(appVariant: String?): String? =
        if (appVariant.isNullOrBlank()) {
            // This branch covers null, empty and whitespace-only input alike.
            BelmetorSDKLogger.w(
                "BELMETOR-Core",
                "AppVariant string cannot be empty or null. " +
                    "Please provide a non-empty string.",
            )
            null
        } else {
            // Trimming happens before the length check, so surrounding spaces never count toward
            // the 30-character limit.
            appVariant.trim().let {
                if (it.length == 0) {
                    BelmetorSDKLogger.w(
                        "BELMETOR-Core",
                        "AppVariant string cannot be empty or null. " +
                            "Please provide a non-empty string.",
                    )
                    null
                } else if (it.length > MAX_ALLOWED_APP_VARIANT_LENGTH) {
                    BelmetorSDKLogger.w(
                        "BELMETOR-Core",
                        "AppVariant string exceeds the $MAX_ALLOWED_APP_VARIANT_LENGTH " +
                            "character limit. Extra trailing characters will be trimmed.",
                    )
                    // Keeps the first 30 characters. For example, a 35-character variant loses its
                    // last 5, and no exception is thrown.
                    it.substring(0, MAX_ALLOWED_APP_VARIANT_LENGTH)
                } else {
                    it
                }
            }
        }
}
