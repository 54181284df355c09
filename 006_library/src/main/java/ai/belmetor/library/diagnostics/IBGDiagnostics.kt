package ai.belmetor.library.diagnostics

import ai.belmetor.core.diagnostics.DiagnosticPriority
import ai.belmetor.library.Belmetor
import ai.belmetor.library.diagnostics.customtraces.IBGPendingTraceHandler
import ai.belmetor.library.diagnostics.diagnostics_db.DiagnosticsDatabaseManager
import ai.belmetor.library.internal.storage.cache.dbv2.IBGContentValues
import ai.belmetor.library.internal.storage.cache.dbv2.IBGWhereArg
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.threading.PoolProvider
import java.util.concurrent.Future
import java.util.concurrent.FutureTask

/** The SDK's own diagnostics: logs non-fatals and traces and keeps them in the diagnostics database. */
object IBGDiagnostics {
    private const val TAG = "BELMETOR-Core"
    private const val ORDER_KEY = "IBG-diagnostics"

    @JvmStatic
    fun reportNonFatal(throwable: Throwable, message: String) {
        reportNonFatal(throwable, message, DiagnosticPriority.NORMAL)
    }

    @JvmStatic
    fun reportNonFatal(throwable: Throwable, message: String, priority: Int) {
        reportNonFatalWithPromise(throwable, message, priority)
    }

    @JvmStatic
    @JvmOverloads
    fun reportNonFatalAndLog(throwable: Throwable, message: String, tag: String, priority: Int = DiagnosticPriority.NORMAL) {
        BelmetorSDKLogger.e(tag, message, throwable)
        reportNonFatal(throwable, message, priority)
    }

    /** The future completes once the non-fatal is stored. */
    @JvmStatic
    fun reportNonFatalWithPromise(throwable: Throwable, message: String, priority: Int): Future<*> {
        BelmetorSDKLogger.e(TAG, "Non-fatal: $message", throwable)
        val reportedAt = System.currentTimeMillis()
        return store { storeNonFatal(throwable, message, priority, reportedAt) }
    }

    @JvmStatic
    fun logTrace(name: String, startMicros: Long, endMicros: Long) {
        // Without the SDK's context there is no database yet: the trace waits for the flush.
        if (DiagnosticsDatabaseManager.helper == null && Belmetor.getApplicationContext() == null) {
            IBGPendingTraceHandler.addTrace(name, startMicros, endMicros)
            return
        }
        BelmetorSDKLogger.p(TAG, "Trace $name: ${endMicros - startMicros} µs")
        store {
            DiagnosticsDatabaseManager.getInstance().insert("diagnostics_custom_traces", null, IBGContentValues().apply {
                put("name", name, false)
                put("start_time", startMicros, false)
                put("end_time", endMicros, false)
            })
        }
    }

    /** Counts one occurrence of the SDK event [key] in the sdk_events table. */
    @JvmStatic
    fun logEvent(key: String) {
        store {
            val db = DiagnosticsDatabaseManager.getInstance()
            db.execSql("INSERT OR IGNORE INTO sdk_events (key, count) VALUES (?, 0)", arrayOf(key))
            db.execSql("UPDATE sdk_events SET count = count + 1 WHERE key = ?", arrayOf(key))
        }
    }

    private fun store(write: () -> Unit): Future<*> {
        // Failures of the diagnostics database are raised on its own thread: storing them there
        // would fail again and loop, so they are only logged.
        if (Thread.currentThread().name.startsWith(PoolProvider.DIAGNOSTICS_DB_EXECUTOR)) {
            return FutureTask<Unit> {}.apply { run() }
        }
        return FutureTask(write).also { PoolProvider.postOrderedIOTask(ORDER_KEY, it) }
    }

    // One non_fatal row per distinct error, one non_fatal_occurrence row per report.
    private fun storeNonFatal(throwable: Throwable, message: String, priority: Int, reportedAt: Long) {
        val db = DiagnosticsDatabaseManager.getInstance()
        val type = throwable.javaClass.name
        val stackTrace = throwable.stackTraceToString()
        val existingId = db.query(
            "non_fatal", arrayOf("id"), "exception_type = ? AND message = ? AND stack_trace = ?",
            listOf(IBGWhereArg(type, false), IBGWhereArg(message, false), IBGWhereArg(stackTrace, false)),
            null, null, null,
        )?.use { if (it.moveToFirst()) it.getLong(0) else null }
        val id = existingId ?: db.insert("non_fatal", null, IBGContentValues().apply {
            put("exception_type", type, false)
            put("message", message, false)
            put("stack_trace", stackTrace, false)
        })
        if (id == -1L) return
        db.insert("non_fatal_occurrence", null, IBGContentValues().apply {
            put("non_fatal_id", id, false)
            put("priority", priority, false)
            put("reported_at", reportedAt, false)
        })
    }
}
