package ai.belmetor.library.internal.storage

import ai.belmetor.library.Feature
import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.threading.PoolProvider

import android.content.Context

import androidx.annotation.RestrictTo

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Once-per-process, non-blocking report of an abnormally large Belmetor SDK storage footprint.
 * [reportIfLargeOnce] measures the footprint on an I/O thread and, if it reaches 100 MiB,
 * reports a single non-fatal warning carrying the measured sizes.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal object SdkStorageDiagnostics {
    /** Guarantees the check and report happen at most once per process. */
    private val hasRun = AtomicBoolean(false)

    /**
     * Kicks off a background check of the SDK storage footprint. Safe to call from Kotlin and Java
     * startup paths — it returns immediately and never blocks the calling thread.
     *
     * @param context any context — the application context is derived from it.
     */
    @JvmStatic
    fun reportIfLargeOnce(context: Context) {
        // The flag is set before the task is posted, so racing callers return here, and a check
        // that later fails is never retried.
        if (!hasRun.compareAndSet(false, true)) {
            return
        }
        // Falls back to the given context when applicationContext is null.
        val appContext = context.applicationContext ?: context
        PoolProvider.postIOTask { reportIfLarge(appContext) }
    }

    private fun reportIfLarge(context: Context) {
        try {
            // Checked before measuring, so storage is not walked when non-fatals are disabled.
            if (InstabugCore.getFeatureState("NON_FATAL_ERRORS") == Feature.State.DISABLED) {
                BelmetorSDKLogger.d("BELMETOR-Core", "Non-fatals disabled, skipping SDK storage check")
                return
            }

            val summary = SdkStorageSizer.measure(context)
            val totalText = SdkStorageSizer.format(summary.bytes())

            // 104857600 = 100 × 1024 × 1024, so a footprint of exactly 100 MiB is reported;
            // anything smaller is only logged.
            if (summary.bytes() < 104857600L) {
                BelmetorSDKLogger.d("BELMETOR-Core", "SDK storage footprint: $totalText")
                return
            }

            val thresholdText = SdkStorageSizer.format(104857600L)
            // One non-fatal whose message names the measured total, the threshold and the summary.
            IBGDiagnostics.reportNonFatalAndLog(
                LargeSdkStorageWarning(
                    "Belmetor SDK storage footprint exceeded its alert threshold",
                ),
                "SDK storage footprint $totalText is over $thresholdText — ${summary.describe()}",
                "BELMETOR-Core",
                1,
            )
        } catch (e: Exception) {
            // Any failure is only logged and not rethrown.
            BelmetorSDKLogger.e("BELMETOR-Core", "Error while checking the SDK storage footprint", e)
        }
    }
}
