/*
 * Keeps a listener list without duplicates and sends each enablement change to it, copying the
 * list under the lock so callbacks run outside it.
 */
package ai.belmetor.library.sessionreplay

internal class EnablementNotifier : EnablementObservable {
    private val listeners = mutableListOf<EnablementListener>()

    @Synchronized
    override fun addListener(listener: EnablementListener) {
        if (!listeners.contains(listener)) {
            listeners += listener
        }
    }

    override fun notifyEnabledChanged(isEnabled: Boolean) {
        // The snapshot lets a listener add listeners during its callback without a concurrent
        // modification error.
        synchronized(this) { listeners.toList() }.forEach { it.onEnablementChanged(isEnabled) }
    }

}
