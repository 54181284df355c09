/*
 * Attaches session replay to the core's plugin lifecycle. Start and stop add and remove its
 * network log receiver, and core events are forwarded to the recorder handle.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.core.PluginDelegate
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.library.networkinterception.di.NetworkInterceptionServiceLocator
import ai.belmetor.library.sessionreplay.di.SessionReplayServiceLocator
import android.content.Context

/** Joins session replay to the legacy core: its core events, and the network logs while the SDK runs. */
internal object SessionReplayPluginDelegate : PluginDelegate {
    /**
     * Lazy, so a single receiver instance is built on first use; removeReceiver in stop gets the
     * same object that start added.
     */
    private val networkLogReceiver by lazy { SessionReplayServiceLocator.createNetworkLogReceiver() }

    override fun start(context: Context) {
        NetworkInterceptionServiceLocator.getNetworkLogReceiverRegistry().addReceiver(networkLogReceiver)
    }

    override fun stop() {
        NetworkInterceptionServiceLocator.getNetworkLogReceiverRegistry().removeReceiver(networkLogReceiver)
    }

    /**
     * Events are forwarded whether or not start has run.
     */
    override fun onSdkCoreEvent(event: IBGSdkCoreEvent) {
        SessionReplayServiceLocator.getSessionRecorderHandle().onNewEvent(event)
    }
}
