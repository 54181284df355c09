package ai.belmetor.core.client

import androidx.annotation.RestrictTo
import java.util.Locale

/**
 * A hex event identifier — transport data.
 */
@JvmInline
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
value class EventId private constructor(
    val hex: String,
) {
    /**
     * For example, occurredAt 255 and pid 10 give 00000000000000ff0000000a. The result is always
     * 24 characters, and negative values print their two's-complement digits.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    companion object {
        /**
         * `%016x` of [occurredAt] (16-digit zero-padded lowercase hex) followed
         * by `%08x` of [pid].
         */
        fun deterministic(
            occurredAt: Long,
            pid: Int,
        ): EventId = EventId(String.format(Locale.ROOT, "%016x%08x", occurredAt, pid))
    }
}
