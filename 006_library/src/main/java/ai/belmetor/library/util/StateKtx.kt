/*
 * Merges a Report into a State, handling metadata (tags, user attributes) before console logs,
 * user data and file attachments. It also provides a helper that resets the State's log fields.
 */
package ai.belmetor.library.util

import ai.belmetor.library.Feature
import ai.belmetor.library.Belmetor
import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.model.ConsoleLog
import ai.belmetor.library.model.Report
import ai.belmetor.library.model.State
import android.net.Uri

internal fun State.updateFromReport(report: Report) {
    // metadata is updated before logs and attachments
    updateStateMetadataFromReport(report)
    updateStateLogsAndAttachmentsFromReport(report)
}

internal fun State.updateStateMetadataFromReport(report: Report) {
    appendTags(report.tags)
    appendUserAttributes(report.userAttributes)
}

internal fun State.updateStateLogsAndAttachmentsFromReport(report: Report) {
    appendConsoleLogs(report.consoleLog)
    appendUserData(report.userData)
    updateAttachments(report.fileAttachments)
}

private fun State.appendTags(reportTags: List<String>) {
    val tags = this@appendTags.tags
    // Existing tags "a, b" plus report tags ["c", "d"] give "a, b, c, d". Blank or null existing
    // tags give just "c, d".
    var newTags = reportTags.joinToString(separator = ", ")

    if (!tags.isNullOrBlank()) {
        newTags = "$tags, $newTags"
    }
    this@appendTags.tags = newTags
}

private fun State.appendConsoleLogs(reportConsoleLogs: List<ConsoleLog>) {
    appendConsoleLog(reportConsoleLogs)
}

/**
 * This is not a State extension. Attachments go through Belmetor.addFileAttachment and are not stored
 * on this State.
 */
private fun updateAttachments(attachments: Map<Uri, String>) {
    attachments.forEach { (uri, bugOrChatJson) ->
        Belmetor.addFileAttachment(uri, bugOrChatJson)
    }
}

private fun State.appendUserAttributes(attributes: HashMap<String, String>) {
    // The State's previous attributes are replaced by whatever the helper returns for the report's
    // map.
    userAttributes = ReportHelper.getUserAppendedAttributes(attributes)
}

private fun State.appendUserData(reportUserData: String?) {
    // Report user data is ignored when null or when the USER_DATA feature is not ENABLED. In that
    // case the State keeps its previous userData.
    if (reportUserData == null ||
        InstabugCore.getFeatureState(
            "USER_DATA",
        ) != Feature.State.ENABLED
    ) {
        return
    }

    userData = reportUserData
}

internal fun State.dropLogs() {
    // Network logs, internal logs and user events are reset to an empty JSON array string. Tags,
    // attributes and userData are left as they are.
    setNetworkLogs("[]")
    setInstabugLog("[]")
    clearConsoleLogs()
    clearUserSteps()
    userEvents = "[]"
}
