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
        // subscription.
        disposable.add(source.subscribe(::handleEvent))
        return disposable
    }

    abstract fun handleEvent(event: IN)
}
