package ai.belmetor.library.networkDiagnostics.model

/** The current day's [counters] and the [summary] of the previous counted day. */
data class NetworkDiagnosticsWrapper(
    val counters: DiagnosticsCounters,
    val summary: DiagnosticsCounters,
)
