package ai.belmetor.library.networkDiagnostics.model

/** The host's callback for a day whose failed requests reached the threshold; [date] is dd-MM-yyyy. */
fun interface NetworkDiagnosticsCallback {
    fun onReady(date: String, totalRequestsCount: Int, failedRequestsCount: Int)
}
