package ai.belmetor.library.core.eventbus

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/** A bus on an Rx subject: each subscriber receives the events posted after it subscribed. */
internal open class EventBus<T : Any> {
    private val subject: Subject<T> = PublishSubject.create<T>().toSerialized()

    fun post(event: T) {
        subject.onNext(event)
    }

    fun subscribe(consumer: Consumer<T>): Disposable = subject.subscribe(consumer)
}
