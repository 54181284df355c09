/*
 * Wraps a directory path, a data type and a logs policy into a RetentionFiles without changing
 * them; the builder holds no state, so one instance can build any number.
 */
package ai.belmetor.library.internal.dataretention.files.logs.builder

import ai.belmetor.library.internal.dataretention.core.RetentionDataType
import ai.belmetor.library.internal.dataretention.files.RetentionFiles
import ai.belmetor.library.internal.dataretention.files.logs.LogsRetentionPolicy

class RetentionFilesBuilder {
    fun build(directoryPath: String, dataType: RetentionDataType, policy: LogsRetentionPolicy): RetentionFiles =
        RetentionFiles(directoryPath, dataType, policy)
}
