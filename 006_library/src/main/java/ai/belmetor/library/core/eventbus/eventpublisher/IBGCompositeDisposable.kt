/*
 * Groups disposables so that one dispose call releases all of them. The backing set is a
 * concurrent-map view, so adding and clearing can come from different threads.
 */
package ai.belmetor.library.core.eventbus.eventpublisher

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class IBGCompositeDisposable : IBGDisposable {
    private val disposables: MutableSet<IBGDisposable> = Collections.newSetFromMap(ConcurrentHashMap())

    fun add(disposable: IBGDisposable) {
        disposables.add(disposable)
    }

    fun remove(disposable: IBGDisposable) {
        // Disposes even a disposable that was never added.
        disposable.dispose()
        disposables.remove(disposable)
    }

    fun clear() {
        disposables.forEach { it.dispose() }
        disposables.clear()
    }

    override fun dispose() {
        clear()
    }
}
