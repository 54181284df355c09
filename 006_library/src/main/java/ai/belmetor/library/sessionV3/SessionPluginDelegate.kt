package ai.belmetor.library.sessionV3

import ai.belmetor.library.AppSessionHandler
import ai.belmetor.library.core.PluginDelegate
import ai.belmetor.library.internal.orchestrator.PushTokenSyncAction
import ai.belmetor.library.model.v3Session.SessionEvent
import ai.belmetor.library.sessionV3.di.SessionServiceLocator
import ai.belmetor.library.sessionV3.manager.SessionManager
import ai.belmetor.library.sessionV3.providers.AppBackgroundStateProvider
import ai.belmetor.library.sessionprofiler.SessionProfiler
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.library.tracking.BelmetorInternalTrackingDelegate
import ai.belmetor.library.tracking.SessionScreenOffTracker
import ai.belmetor.library.util.threading.PoolProvider
import android.content.Context

/**
 * Drives the sessions with the legacy core: while the SDK runs, each foreground opens the app session
 * and a v3 session, starts the screen-off tracking and the session profiler; the background (or the
 * screen going off) ends them; stopping the SDK ends the session. While it runs, the rating dialog
 * detector hears the screen transitions. At start, a push token the backend has not taken yet is sent.
 */
internal object SessionPluginDelegate : PluginDelegate {
    private val screenOffTracker by lazy { SessionScreenOffTracker() }

    override fun start(context: Context) {
        BelmetorInternalTrackingDelegate.getInstance().registerScreenTransitionListener(SessionServiceLocator.ratingDialogDetector)
        if (!SettingsManager.getPushNotificationToken().isNullOrBlank() && !SettingsManager.getInstance().isPushNotificationTokenSent) {
            PoolProvider.postIOTask { PushTokenSyncAction().run() }
        }
    }

    override fun wake() {
        AppBackgroundStateProvider.isInBackground = false
        AppSessionHandler.getInstance().open()
        SessionManager.dispatch(SessionEvent.Start())
        screenOffTracker.startTracking()
        SessionProfiler.start()
    }

    override fun sleep() {
        AppBackgroundStateProvider.isInBackground = true
        SessionProfiler.stop()
        AppSessionHandler.getInstance().close()
        SessionManager.dispatch(SessionEvent.Background())
    }

    override fun stop() {
        BelmetorInternalTrackingDelegate.getInstance().unregisterScreenTransitionListener(SessionServiceLocator.ratingDialogDetector)
        SessionProfiler.stop()
        AppSessionHandler.getInstance().close()
        SessionManager.dispatch(SessionEvent.Stop())
    }
}
