package ai.belmetor.library.sessionreplay.monitoring

import ai.belmetor.library.core.eventbus.eventpublisher.Subscriber
import ai.belmetor.library.screenshot.analytics.AnalyticsEvent
import ai.belmetor.library.sessionreplay.model.SessionLog

/** Keeps the running session's SR analytics: what was stored, dropped and why. */
internal interface LoggingMonitor : Subscriber<AnalyticsEvent> {
    fun startLogging(sessionId: String)

    /** [outcome] is the storing status the limiter gave [log]. */
    fun logWithOutcome(log: SessionLog, outcome: Int)

    /** [outcome] is the storing status the limiter gave a screenshot. */
    fun reportOutcome(outcome: Int)

    fun reportError(throwable: Throwable?)

    fun applyConfigurations(configurations: DisabledFeatures)

    fun shutdown()
}
