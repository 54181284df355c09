/*
 * Adds a day's succeeded and failed counts to give its total requests.
 */
package ai.belmetor.library.networkDiagnostics.model

object DiagnosticsSummary {
    fun totalRequests(counters: DiagnosticsCounters): Int =
        counters.succeededRequests + counters.failedRequests
}
