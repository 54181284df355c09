/*
 * Fans each request-start and log-created event out to every registered receiver. Registration and
 * delivery share one lock on the receiver set.
 */
package ai.belmetor.library.networkinterception.dispatch

import ai.belmetor.library.networkinterception.model.NetworkLogModel

import java.util.Collections
import java.util.HashSet

/** Implementation of [NetworkLogDispatcher] that broadcasts logs to a set of registered receivers. */
internal class NetworkLogReceiverBroadcaster :
    NetworkLogDispatcher, NetworkLogReceiverRegistry {

    /**
     * Set semantics mean a receiver added twice is held and notified once. Removing an absent
     * receiver does nothing.
     */
    private val receivers = Collections.synchronizedSet(HashSet<NetworkLogReceiver>())

    override fun addReceiver(receiver: NetworkLogReceiver) {
        receivers.add(receiver)
    }

    override fun removeReceiver(receiver: NetworkLogReceiver) {
        receivers.remove(receiver)
    }

    override fun onNetworkRequestStarted(reference: Any) {
        // Iterating a synchronized set needs an explicit lock on it. Holding that lock also makes
        // addReceiver and removeReceiver wait until delivery ends.
        synchronized(receivers) {
            // Each receiver's exception is swallowed by runCatching, so the remaining receivers
            // still get the event.
            receivers.forEach { receiver ->
                runCatching { receiver.onNetworkRequestStarted(reference) }
            }
        }
    }

    override fun onNetworkLogCreated(reference: Any, model: NetworkLogModel) {
        synchronized(receivers) {
            receivers.forEach { receiver ->
                runCatching { receiver.onNetworkLogCreated(reference, model) }
            }
        }
    }
}
