package ai.belmetor.library.internal.dataretention.core

/** The kinds of data the data retention keeps files of. */
enum class RetentionDataType {
    LOGS,
}
