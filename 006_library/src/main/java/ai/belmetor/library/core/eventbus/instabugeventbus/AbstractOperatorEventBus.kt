package ai.belmetor.library.core.eventbus.instabugeventbus

import ai.belmetor.library.core.eventbus.eventpublisher.IBGCompositeDisposable
import ai.belmetor.library.core.eventbus.eventpublisher.IBGDisposable
import ai.belmetor.library.core.eventbus.eventpublisher.Subscriber

internal abstract class AbstractOperatorEventBus<IN, OUT>(
    protected val source: InstabugEventBus<IN>,
) : InstabugEventBus<OUT>() {
    open override fun subscribe(subscriber: Subscriber<OUT>): IBGDisposable {
        val disposable = IBGCompositeDisposable()
        disposable.add(super.subscribe(subscriber))
        // Disposing the returned composite drops both the downstream subscription and this source
        // subscription. The lambda gives each subscriber its own source subscription (equal
        // references would share one, and disposing it would cut off the other subscribers).
        disposable.add(source.subscribe { handleEvent(it) })
        return disposable
    }

    abstract fun handleEvent(event: IN)
}
