package ai.belmetor.core.transport.model

/**
 * SDK-generated client dedup key. Holds the 24-hex client value padded with "000".
 */
internal class IdempotencyKey private constructor(val value: String) {
    override fun equals(other: Any?): Boolean =
        this === other || (other is IdempotencyKey && other.value == value)

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = value

    companion object {
        private val HEX_PATTERN = Regex("[0-9a-f]{24}")

        /**
         * Pads the 24-hex-char client value to the 27-char form.
         */
        internal fun create(clientKey: String): IdempotencyKey {
            // Only the raw 24-char form passes. An already padded 27-char value fails here.
            require(clientKey.matches(HEX_PATTERN)) {
                "IdempotencyKey client value must be 24 lowercase-hex chars (got length=${clientKey.length})"
            }
            // Appends three '0' chars, so "0123456789abcdef01234567" becomes
            // "0123456789abcdef01234567000".
            return IdempotencyKey("${clientKey}000")
        }
    }
}
