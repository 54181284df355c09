/*
 * Names one session's folder inside the monitoring folder after its session id, and locates the
 * analytics.txt file within it.
 */
package ai.belmetor.library.sessionreplay.monitoring

import ai.belmetor.library.internal.filestore.Directory
import java.io.File

internal class SessionDirectory(
    val sessionId: String,
    parent: MonitoringDirectory
) : Directory(parent, sessionId) {

    val analyticsFile: File
        get() = File(this, "analytics.txt")
}
