package ai.belmetor.library.model

import android.net.Uri

/** A report as the host completed it: tags, user attributes, console logs, user data and file attachments (file uri to its json). */
class Report(
    val tags: List<String>,
    val userAttributes: HashMap<String, String>,
    val consoleLog: List<ConsoleLog>,
    val userData: String?,
    val fileAttachments: Map<Uri, String>,
)
