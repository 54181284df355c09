/*
 * Turns activity start and stop counts, the UI-hidden memory trim and the screen-off broadcast
 * into calls on LifecycleListener objects through the distributor. An activity start while the
 * backgrounded flag is false sets the flag and fans out onStop. When the started count falls to
 * zero, a check runs 700 ms later, or at once on a UI-hidden trim, and fans out onPause if the
 * flag is still set, clearing it. Screen-off fans out onStart every time without touching the
 * flag. attach must be called before any signal arrives, while listeners can be registered at any
 * time.
 */
package ai.belmetor.core.lifecycle

import ai.belmetor.core.diagnostics.NoOpDiagnosticsRecorder
import ai.belmetor.core.platform.Clock
import ai.belmetor.core.platform.ElapsedRealtimeClock
import ai.belmetor.core.registry.ConsumerRegistry
import ai.belmetor.core.registry.ObservableRegistry
import ai.belmetor.core.registry.Registry
import ai.belmetor.core.sdklogger.DefaultLogger
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.error
import ai.belmetor.core.sdklogger.warn
import ai.belmetor.core.threading.Cancellable
import ai.belmetor.core.threading.Scheduler
import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import java.util.concurrent.atomic.AtomicInteger

/**
 * Multi-signal aggregator that produces a unified stream of [LifecycleListener]
 * events. Uses [ActivityLifecycleCallbacks] foreground count, [ComponentCallbacks2]
 * TRIM_MEMORY_UI_HIDDEN, and screen-off [BroadcastReceiver] as complementary
 * signals. Debounces backgrounding with a 700 ms delay.
 */
class AppLifecycleMonitor
    /**
     * Each collaborator has a default, so the monitor can be built with no arguments; the defaults
     * post checks on the main looper and record diagnostics nowhere.
     */
    constructor(
        private val distributor: ObservableRegistry<LifecycleListener> =
            ConsumerRegistry(DefaultLogger(2), NoOpDiagnosticsRecorder, "GroundState"),
        private val clock: Clock = ElapsedRealtimeClock(),
        private val scheduler: Scheduler = MainThreadScheduler(),
        private val logger: ILogger = DefaultLogger(2),
    ) : Application.ActivityLifecycleCallbacks,
        ComponentCallbacks2,
        Registry<LifecycleListener> {
        companion object {
            /**
             * Delay before a stop-driven check. For example, a stop at time 0 brings the count to
             * 0, and a start at 400 ms cancels the check, so no onPause fires.
             */
            private const val DEBOUNCE_DELAY_MS = 700L

            /**
             * Runs on the scheduler after the debounce and fires onPause only if no activity
             * started meanwhile and no trim already cleared the flag, so onPause goes out once per
             * cycle.
             */
            private fun checkBackgrounded(monitor: AppLifecycleMonitor) {
                try {
                    if (monitor.foregroundCount.get() <= 0 && monitor.backgrounded) {
                        monitor.backgrounded = false
                        val now = monitor.clock.microTime
                        monitor.distributor.fanOut { onPause(now) }
                    }
                } catch (t: Throwable) {
                    error(monitor.logger, "LCQ-Core", "lifecycle", "lifecycle callback threw", t)
                }
            }
        }

        // Started minus stopped activities; it can drop below zero if stops outnumber starts,
        // which the <= 0 tests accept.
        private val foregroundCount = AtomicInteger(0)

        // Handle of the debounced check, which is cancelled on start and on trim so a stale check
        // cannot fire onPause.
        @Volatile
        private var pendingCheck: Cancellable? = null

        // Optional screen-off signal
        private var screenOffReceiver: BroadcastReceiver? = null

        // True from the onStop fan-out until the onPause fan-out; it gates both so that each is
        // sent once per transition.
        private var backgrounded = false

        override fun register(consumer: LifecycleListener) {
            distributor.register(consumer)
        }

        override fun unregister(consumer: LifecycleListener) {
            distributor.unregister(consumer)
        }

        // Nothing reaches listeners until this call has registered all three signal sources.
        fun attach(app: Application) {
            app.registerActivityLifecycleCallbacks(this)
            app.registerComponentCallbacks(this)
            registerScreenOffReceiver(app)
        }

        override fun onActivityResumed(activity: Activity) {}

        override fun onActivityPaused(activity: Activity) {}

        // Cancels any pending check first, so an activity switch inside the debounce window sends
        // no onPause, then fans out onStop only on the first start after the flag was cleared.
        override fun onActivityStarted(activity: Activity) {
            try {
                foregroundCount.incrementAndGet()
                pendingCheck?.cancel()
                pendingCheck = null
                if (!backgrounded) {
                    backgrounded = true
                    val now = clock.microTime
                    distributor.fanOut { onStop(now) }
                }
            } catch (t: Throwable) {
                error(logger, "LCQ-Core", "lifecycle", "lifecycle callback threw", t)
            }
        }

        override fun onActivityStopped(activity: Activity) {
            try {
                // Only the stop that brings the count to zero or below schedules the check; with
                // two activities started, the first stop leaves 1 and schedules nothing.
                if (foregroundCount.decrementAndGet() <= 0) {
                    scheduleBackgroundCheck()
                }
            } catch (t: Throwable) {
                error(logger, "LCQ-Core", "lifecycle", "lifecycle callback threw", t)
            }
        }

        override fun onActivityCreated(
            activity: Activity,
            savedInstanceState: Bundle?,
        ) {}

        override fun onActivitySaveInstanceState(
            activity: Activity,
            outState: Bundle,
        ) {}

        override fun onActivityDestroyed(activity: Activity) {}

        // A UI-hidden trim fires onPause at once and drops the pending check, which would
        // otherwise find the flag already cleared.
        override fun onTrimMemory(level: Int) {
            if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                try {
                    if (backgrounded) {
                        backgrounded = false
                        pendingCheck?.cancel()
                        pendingCheck = null
                        val now = clock.microTime
                        distributor.fanOut { onPause(now) }
                    }
                } catch (t: Throwable) {
                    error(logger, "LCQ-Core", "lifecycle", "lifecycle callback threw", t)
                }
            }
        }

        override fun onConfigurationChanged(newConfig: Configuration) {}

        override fun onLowMemory() {}

        // The earlier handle is cancelled first so that only one check is ever queued.
        private fun scheduleBackgroundCheck() {
            pendingCheck?.cancel()
            pendingCheck = scheduler.schedule(DEBOUNCE_DELAY_MS) { checkBackgrounded(this) }
        }

        private fun registerScreenOffReceiver(app: Application) {
            val receiver =
                object : BroadcastReceiver() {
                    override fun onReceive(
                        context: Context?,
                        intent: Intent?,
                    ) {
                        try {
                            val now = clock.microTime
                            // Every screen-off broadcast fans out onStart with the current time,
                            // whatever the flag and count are.
                            distributor.fanOut { onStart(now) }
                        } catch (t: Throwable) {
                            error(logger, "LCQ-Core", "lifecycle", "lifecycle callback threw", t)
                        }
                    }
                }
            screenOffReceiver = receiver

            // From API 33 the receiver is registered as not exported; any registration failure is
            // only logged, and the activity and trim signals keep working.
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    app.registerReceiver(
                        receiver,
                        IntentFilter(Intent.ACTION_SCREEN_OFF),
                        Context.RECEIVER_NOT_EXPORTED,
                    )
                } else {
                    @Suppress("UnspecifiedRegisterReceiverFlag") // Legacy SDK requires unflagged register
                    app.registerReceiver(receiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
                }
            }.onFailure {
                warn(logger, "LCQ-Core", "lifecycle",
                    "screen-off receiver registration failed; other signals operate normally")
            }
        }
    }
