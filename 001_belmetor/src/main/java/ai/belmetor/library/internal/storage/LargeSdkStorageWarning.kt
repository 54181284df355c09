package ai.belmetor.library.internal.storage

import androidx.annotation.RestrictTo

/**
 * A warning-level exception used only to report an abnormally large Belmetor SDK storage
 * footprint. The message is static; the measured sizes go into the report's message instead.
 * The stack trace is pinned to a single fixed frame so every report groups as one issue.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class LargeSdkStorageWarning(message: String) : Exception(message) {
    init {
        // Replaces the trace captured at construction with one fixed frame, so every report groups
        // as one issue whatever thread or call path created it.
        stackTrace = arrayOf(REPORT_IF_LARGE_FRAME)
    }

    private companion object {
        private val REPORT_IF_LARGE_FRAME =
            StackTraceElement(
                "ai.belmetor.library.internal.storage.SdkStorageDiagnostics",
                "reportIfLarge",
                "SdkStorageDiagnostics.kt",
                0,
            )
    }
}
