/*
 * Turns screen-off signals into a session background transition. startTracking checks the feature
 * flag on an IO thread and, if it is enabled, has the screen-off monitor observe a BackgroundTask.
 * That task's callback closes the app session, dispatches a Background session event and emits a
 * background app-state event, again on an IO thread. A FINISH session state ends the monitor's
 * session.
 */
package ai.belmetor.library.tracking

import ai.belmetor.library.AppSessionHandler
import ai.belmetor.library.Feature
import ai.belmetor.library.Belmetor
import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.core.eventbus.AppStateEvent
import ai.belmetor.library.core.eventbus.AppStateEventBus
import ai.belmetor.library.core.eventbus.SessionStateEventBus
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.model.session.SessionState
import ai.belmetor.library.model.v3Session.SessionEvent
import ai.belmetor.library.sessionV3.manager.SessionManager
import ai.belmetor.library.util.threading.PoolProvider
import android.app.Application

internal class SessionScreenOffTracker {

    /**
     * Built lazily on first use. It is null when no application context is available, and every
     * tracker call is then skipped.
     */
    private val screenOffMonitorLazy: Lazy<SessionTrackingHandler?> = lazy {
        Belmetor.getApplicationContext()?.let {
            CoreServiceLocator.getScreenOffEventMonitor(it as Application)
        }
    }

    private val sessionTracker: SessionTrackingHandler? by screenOffMonitorLazy

    /**
     * Lazy, so the task is only created when a monitor exists to observe it.
     */
    private val backgroundTaskLazy = lazy {
        BackgroundTask(::emitBackgroundEvent)
    }

    private val backgroundTask: BackgroundTask by backgroundTaskLazy

    init {
        // Subscribed at construction, and only FINISH is acted on.
        SessionStateEventBus.getInstance().subscribe { sessionState ->
            when (sessionState) {
                SessionState.FINISH -> sessionTracker?.endSession()
                else -> {
                    // ignore
                }
            }
        }
    }

    /**
     * Starts observing app state changes and emit [AppStateEvent.BackgroundAppStateEvent] when the app goes in the background
     */
    fun startTracking() {
        PoolProvider.postIOTask {
            if (InstabugCore.getFeatureState("SCREEN_OFF_MONITOR") == Feature.State.ENABLED) {
                sessionTracker?.observe(backgroundTask)
            }
        }
    }

    private fun emitBackgroundEvent() {
        val backgroundEvent = AppStateEvent.BackgroundAppStateEvent()
        PoolProvider.postIOTask {
            dispatchBackgroundEvent(backgroundEvent)
        }
    }

    private fun dispatchBackgroundEvent(backgroundEvent: AppStateEvent.BackgroundAppStateEvent) {
        // The session is closed and the session manager notified before app-state bus subscribers
        // hear about the background event.
        AppSessionHandler.getInstance().close()
        SessionManager.dispatch(SessionEvent.Background())
        AppStateEventBus.emit(backgroundEvent)
    }
}
