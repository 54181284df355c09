package ai.belmetor.core.runtime

import ai.belmetor.core.config.ResolvedConfig
import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.debug
import ai.belmetor.core.sdklogger.error
import ai.belmetor.core.sdklogger.verbose
import ai.belmetor.core.sdklogger.warn

/**
 * Discovers, owns, and drives detection [Plugin]s.
 *
 * Each lifecycle invocation is wrapped in a no-throw isolation boundary — one plugin's failure is
 * logged and skipped; it cannot take down core nor break other plugins.
 */
class PluginRegistry(
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
    private val discoverPlugins: () -> List<Plugin>,
) {
    private val plugins = mutableListOf<Plugin>()

    /** Runs [block]; on throw, logs + records a self-report. Never rethrows. */
    private fun invokeSafely(op: String, plugin: Plugin, block: () -> Unit) {
        // Catches Throwable, Errors included, so a single plugin cannot stop the loop over the
        // others.
        try {
            block()
        } catch (t: Throwable) {
            warn(logger, Tag, Subsystem, "plugin ${plugin::class.simpleName} $op failed")
            // Lifecycle failures report severity 0; construction failures below report severity 1.
            diagnostics.reportException(t, Subsystem, op, 0)
        }
    }

    /** Discovers and starts all detection plugins. Wrapped in a diagnostic trace. */
    fun start(resolvedConfig: ResolvedConfig) {
        val trace = diagnostics.startTrace("phx-plugins-start")
        try {
            // Appends rather than replaces, and only shutdown empties the list, so the list holds
            // exactly one start's plugins only when start runs once per shutdown.
            plugins += discoverPlugins()
            debug(logger, Tag, Subsystem, "discovered ${plugins.size} plugin(s)")
            plugins.forEach { invokeSafely(op = "start", it) { it.start(resolvedConfig) } }
        } finally {
            // Ends the trace even when discoverPlugins throws. Discovery is not inside
            // invokeSafely, so such a throw still reaches the caller.
            trace.end()
        }
    }

    /** Pushes reconfigured values to every plugin. */
    fun reconfigure(resolvedConfig: ResolvedConfig) {
        plugins.forEach { invokeSafely(op = "reconfigure", it) { it.reconfigure(resolvedConfig) } }
    }

    /** Shuts every plugin down in reverse order. */
    fun shutdown() {
        // Reverse order, so the last plugin started is the first to stop.
        plugins.asReversed().forEach { invokeSafely(op = "shutdown", it) { it.shutdown() } }
        // Cleared only after every shutdown has run. After this, reconfigure has no plugins to
        // reach until start runs again.
        plugins.clear()
    }

    companion object {
        private const val Tag = "LCQ-Core"
        private const val Subsystem = "runtime"

        /** The default set of detection-plugin fully-qualified class names attempted. */
        private val DefaultPlugins: List<String> = listOf(
            "ai.belmetor.crashv2.CrashesPlugin",
        )

        /** Constructs a registry that discovers via [fqns], passing [services] to each `Plugin.create`. */
        fun create(
            services: PluginServices,
            fqns: List<String> = DefaultPlugins,
        ): PluginRegistry = PluginRegistry(
            logger = services.logger,
            diagnostics = services.diagnostics,
            discoverPlugins = { fqns.mapNotNull { createPlugin(it, services) } },
        )

        /**
         * Reflectively constructs a plugin via its static `create(services: PluginServices)`.
         * Returns null on ClassNotFound (optional plugin absent — expected) or any other failure.
         */
        private fun createPlugin(fqn: String, services: PluginServices): Plugin? {
            try {
                val clazz = Class.forName(fqn)
                val method = clazz.getMethod("create", PluginServices::class.java)
                // invoke(null, ...) needs a static create. A result that is not a Plugin throws
                // ClassCastException, which the Throwable branch handles.
                return method.invoke(null, services) as Plugin
            } catch (e: ClassNotFoundException) {
                // A missing module is expected, so it is logged at verbose and not reported to
                // diagnostics.
                verbose(services.logger, Tag, Subsystem, "plugin module absent: $fqn")
                return null
            } catch (t: Throwable) {
                error(services.logger, Tag, Subsystem, "failed to construct plugin: $fqn", t)
                services.diagnostics.reportException(t, Subsystem, "construct", 1)
                return null
            }
        }
    }
}
