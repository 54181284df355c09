package ai.belmetor.core.session

/**
 * Session end state, persisted by its [status] string. [NONE] marks a session that is still
 * running; unknown statuses fall back to it.
 */
enum class SessionState(
    val status: String,
) {
    NONE("running"),
    NORMAL("normal"),
    CRASHED("crashed"),
    ABNORMAL("abnormal"),
    ;

    companion object {
        /**
         * Any status not listed above, including a mismatched case, is read back as NONE, so the
         * record counts as still running.
         */
        fun fromStatus(status: String): SessionState =
            entries.find { it.status == status }
                ?: NONE
            // TODO: Log a warning.
    }
}
