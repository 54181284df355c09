package ai.belmetor.library.internal.dataretention.files

import ai.belmetor.library.internal.dataretention.core.RetentionDataType
import ai.belmetor.library.internal.dataretention.files.logs.LogsRetentionPolicy

/** The files of one kind of data under [directoryPath], kept by [policy]. */
class RetentionFiles(val directoryPath: String, val dataType: RetentionDataType, val policy: LogsRetentionPolicy)
