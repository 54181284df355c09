package ai.belmetor.library.internal.dataretention.files.logs

/** The retention policy of the SDK's disk logs. */
class LogsRetentionPolicy
