package ai.belmetor.core.runtime

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.platform.Clock
import ai.belmetor.core.sdklogger.ILogger

import androidx.annotation.RestrictTo

import java.io.File

/**
 * Shared services plugins consume: the clock, the logger, the diagnostics
 * recorder, the base directory, and the [UncaughtExceptionBinder].
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class PluginServices
    /**
     * All five services are required and non-null, so a plugin never gets a partial bundle.
     */
    constructor(
        val clock: Clock,
        val logger: ILogger,
        val diagnostics: DiagnosticsRecorder,
        val baseDir: File,
        val uncaughtExceptionBinder: UncaughtExceptionBinder,
    )
