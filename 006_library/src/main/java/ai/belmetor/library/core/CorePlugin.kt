/*
 * Relays plugin lifecycle calls (init, start, wake, sleep, stop) to every delegate registered in
 * the service locator, in registry order. Once start has run, it also forwards each core event bus
 * event to all delegates. That subscription is held in a composite disposable and released on
 * stop.
 */
package ai.belmetor.library.core

import ai.belmetor.library.Belmetor
import ai.belmetor.library.core.eventbus.coreeventbus.IBGCoreEventSubscriber
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.library.core.eventbus.eventpublisher.IBGCompositeDisposable
import ai.belmetor.library.core.eventbus.eventpublisher.IBGDisposable
import ai.belmetor.library.core.plugin.Plugin
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.util.BelmetorSDKLogger
import android.content.Context

internal class CorePlugin : Plugin() {
    /**
     * Lazy, so the holder exists only once start or stop first touches it.
     */
    private val disposables: IBGCompositeDisposable by lazy { IBGCompositeDisposable() }

    private fun forEachDelegate(action: PluginDelegate.() -> Unit) {
        CoreServiceLocator.pluginDelegates.forEach(action)
    }

    /**
     * The delegate list is read again for each event, so delegates registered later still receive
     * it.
     */
    private fun createEventSubscription(): IBGDisposable =
        IBGCoreEventSubscriber.subscribe { event: IBGSdkCoreEvent ->
            forEachDelegate {
                onSdkCoreEvent(event)
            }
        }

    override fun init(context: Context) {
        BelmetorSDKLogger.v("Belmetor-WebView", "Core Plugin initialized")
        super.init(context)
        forEachDelegate {
            init(context)
        }
    }

    override fun wake() {
        forEachDelegate {
            wake()
        }
    }

    override fun sleep() {
        forEachDelegate {
            sleep()
        }
    }

    /**
     * Delegates stop first; events can still reach them until dispose runs.
     */
    override fun stop() {
        forEachDelegate {
            stop()
        }
        disposables.dispose()
    }

    override fun start(context: Context) {
        forEachDelegate {
            start(context)
        }
        // Subscribing after delegates start, on this thread, so events reach only started delegates
        // and a stop() right after start() finds the subscription to dispose.
        subscribeToEvents()
    }

    /**
     * Always reports zero rather than tracking activity.
     */
    override fun getLastActivityTime() = 0L

    override fun isFeatureEnabled() = Belmetor.isEnabled()

    /**
     * Each call adds one more subscription, and all of them forward every event.
     */
    fun subscribeToEvents() {
        disposables.add(createEventSubscription())
    }
}
