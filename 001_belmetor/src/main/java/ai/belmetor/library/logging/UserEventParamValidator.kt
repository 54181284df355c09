package ai.belmetor.library.logging

import ai.belmetor.library.user.UserEventParam
import ai.belmetor.library.util.BelmetorSDKLogger

class UserEventParamValidator {

    companion object {
        private const val LOG_TAG = "BELMETOR-Core"
        private const val MAX_PARAM_COUNT = 15
        private const val MAX_KEY_LENGTH = 50
        private const val MAX_VALUE_LENGTH = 200
    }

    private data class ValidationContext(
        val seenKeys: MutableSet<String> = mutableSetOf(),
        val validParams: MutableList<UserEventParam> = mutableListOf(),
        var maxCountErrorLogged: Boolean = false
    )

    /**
     * Validates a list of UserEventParam and returns only valid, deduplicated params.
     * Follows all validation rules: key/value length, count limit, duplicate keys, null handling.
     */
    fun validateParams(userEventParams: Array<UserEventParam?>?): List<UserEventParam> {
        /**
         * A fresh context per call, so the count limit and duplicate checks apply per event, never
         * across calls.
         */
        val context = ValidationContext()

        if (userEventParams == null) {
            return context.validParams
        }

        for (param in userEventParams) {
            if (!validateParam(param, context)) continue

            // validateParam already rejected null or empty trimmed keys and values, so these
            // continues only narrow the types.
            val key = param?.key?.trim() ?: continue
            val value = param.value?.trim() ?: continue

            context.validParams.add(UserEventParam(key, value))
        }

        return context.validParams
    }

    /**
     * Validates a single param. Returns true if valid and adds key to seenKeys set.
     */
    private fun validateParam(param: UserEventParam?, context: ValidationContext): Boolean {
        if (param == null) {
            BelmetorSDKLogger.e(LOG_TAG, "UserEvent parameter is null, skipping")
            return false
        }

        // Trimming happens before the length checks, so " a " counts as one character and a
        // whitespace-only key is treated as empty.
        val key = param.key?.trim()
        val value = param.value?.trim()

        // Order matters: bad or duplicate params are rejected before the count check, so the limit
        // error is logged only for a valid, unseen param.
        if (!isValidKey(key)) return false
        if (!isValidValue(key, value)) return false
        if (isDuplicateKey(key!!, context)) return false
        if (isParamLimitReached(context)) return false

        // The key is recorded only once every check passes, so a rejected param never blocks a
        // later one with the same key.
        context.seenKeys.add(key)
        return true
    }

    /**
     * Validates key is non-null, non-empty, and within length limit.
     */
    private fun isValidKey(key: String?): Boolean {
        if (key.isNullOrEmpty()) {
            BelmetorSDKLogger.e(LOG_TAG, "UserEvent parameter key is null or empty, skipping parameter")
            return false
        }
        if (key.length > MAX_KEY_LENGTH) {
            BelmetorSDKLogger.e(LOG_TAG, "UserEvent parameter key '$key' exceeds maximum length of $MAX_KEY_LENGTH characters, skipping parameter")
            return false
        }
        return true
    }

    /**
     * Validates value is non-null, non-empty, and within length limit.
     */
    private fun isValidValue(key: String?, value: String?): Boolean {
        if (value.isNullOrEmpty()) {
            BelmetorSDKLogger.e(LOG_TAG, "UserEvent parameter value is null or empty, skipping parameter")
            return false
        }
        if (value.length > MAX_VALUE_LENGTH) {
            BelmetorSDKLogger.e(LOG_TAG, "UserEvent parameter value for key '$key' exceeds maximum length of $MAX_VALUE_LENGTH characters, skipping parameter")
            return false
        }
        return true
    }

    /**
     * Checks for duplicate keys within current event.
     */
    private fun isDuplicateKey(key: String, context: ValidationContext): Boolean {
        if (context.seenKeys.contains(key)) {
            BelmetorSDKLogger.e(LOG_TAG, "UserEvent parameter key '$key' is duplicated, skipping duplicate parameter")
            return true
        }
        return false
    }

    /**
     * Checks if max parameter count has been reached. Logs error only once per event.
     */
    private fun isParamLimitReached(context: ValidationContext): Boolean {
        // With 15 params kept, the 16th valid one and all after it are dropped, and the error is
        // logged once.
        if (context.validParams.size >= MAX_PARAM_COUNT) {
            if (!context.maxCountErrorLogged) {
                BelmetorSDKLogger.e(LOG_TAG, "UserEvent exceeded maximum parameter count of $MAX_PARAM_COUNT, ignoring remaining parameters")
                context.maxCountErrorLogged = true
            }
            return true
        }
        return false
    }
}
