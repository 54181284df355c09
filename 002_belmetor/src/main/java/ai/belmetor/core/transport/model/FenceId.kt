/*
 * Wraps a fence key that parse accepts only as exactly 24 lowercase hex characters. Equality and
 * hashing follow the string value, so two parses of the same text are equal map keys.
 */
package ai.belmetor.core.transport.model

/**
 * Opaque correlation key (24-char lowercase hex) linking an envelope to a fence.
 */
internal class FenceId private constructor(val value: String) {
    override fun equals(other: Any?): Boolean =
        this === other || (other is FenceId && other.value == value)

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = value

    companion object {
        private val HEX_PATTERN = Regex("[0-9a-f]{24}")

        internal fun parse(hex: String): FenceId {
            require(hex.matches(HEX_PATTERN)) {
                "FenceId must be 24 lowercase-hex chars (got length=${hex.length})"
            }
            return FenceId(hex)
        }
    }
}
