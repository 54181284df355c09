package ai.belmetor.library.networkDiagnostics.model

import ai.belmetor.library.util.DateProvider

/** Request outcomes of one day; [date] is a [DateProvider.currentDate] value. */
data class DiagnosticsCounters(
    val date: String = DateProvider.currentDate(),
    val succeededRequests: Int = 0,
    val failedRequests: Int = 0,
)
