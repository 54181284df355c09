package ai.belmetor.core.config

/**
 * Config resolved at cold start: the [live] config plus the
 * [postmortem] snapshot built from the persisted defaults.
 */
internal data class ColdStartConfig(
    val live: ResolvedConfig,
    val postmortem: ResolvedConfig,
)
