package ai.belmetor.core.config

import androidx.annotation.RestrictTo

/**
 * Library-internal write path for runtime config values.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface RuntimeConfigMutator {
    /** Write [value] for [key] to the runtime config. */
    fun setRuntime(
        key: String,
        value: String,
    )

    /** Write [value] for [key] to the runtime config. */
    fun setRuntime(
        key: String,
        value: Int,
    )

    /** Write [value] for [key] to the runtime config. */
    fun setRuntime(
        key: String,
        value: Boolean,
    )

    /** Write [value] for [key] to the runtime config. */
    fun setRuntime(
        key: String,
        value: Float,
    )
}
