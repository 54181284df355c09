package ai.belmetor.library.sessionreplay

import ai.belmetor.library.OnSessionReplayLinkReady
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import java.util.concurrent.Future

/** Runs session replay: core events, runtime configuration changes and the session link. */
internal interface SessionReplayController {
    fun onNewEvent(event: IBGSdkCoreEvent)

    /** A pending log write the running session waits on before it ends. */
    fun addFuture(future: Future<*>)

    /** Applies the current configurations. */
    fun resetDelegate()

    fun getSessionReplayLink(onSessionReplayLinkReady: OnSessionReplayLinkReady)
}
