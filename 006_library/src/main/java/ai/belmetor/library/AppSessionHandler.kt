package ai.belmetor.library

import ai.belmetor.library.core.eventbus.SessionStateEventBus
import ai.belmetor.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.model.session.SessionState

/**
 * The legacy app session: opened when the app comes to the foreground, closed when it leaves it (or
 * the screen goes off). Each change is posted once, as a SessionState and as a core event; an open
 * also loads the network diagnostics.
 */
internal class AppSessionHandler private constructor() {
    private var isOpen = false

    @Synchronized
    fun open() {
        if (isOpen) return
        isOpen = true
        CoreServiceLocator.getNetworkDiagnosticsManager().onSessionStart()
        SessionStateEventBus.getInstance().post(SessionState.START)
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.Session.SessionStarted)
    }

    @Synchronized
    fun close() {
        if (!isOpen) return
        isOpen = false
        SessionStateEventBus.getInstance().post(SessionState.FINISH)
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.Session.SessionFinished)
    }

    companion object {
        private val instance = AppSessionHandler()

        @JvmStatic
        fun getInstance(): AppSessionHandler = instance
    }
}
