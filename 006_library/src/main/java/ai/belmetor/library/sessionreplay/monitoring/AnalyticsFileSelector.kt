/*
 * Maps a session directory to its analytics file, for file-store code that accepts a FileSelector.
 */
package ai.belmetor.library.sessionreplay.monitoring

import ai.belmetor.library.internal.filestore.FileSelector
import java.io.File

internal class AnalyticsFileSelector : FileSelector<SessionDirectory> {
    override fun invoke(input: SessionDirectory): File = input.analyticsFile
}
