/*
 * Flushes pending custom traces whenever the SDK state bus reports ENABLED, keeping at most one
 * bus subscription at a time.
 */
package ai.belmetor.library.core

import ai.belmetor.library.BelmetorState
import ai.belmetor.library.core.eventbus.InstabugStateEventBus
import ai.belmetor.library.diagnostics.customtraces.IBGPendingTraceHandler
import io.reactivex.disposables.Disposable

internal object StateTraceFlusher {
    private var subscription: Disposable? = null

    @JvmStatic
    fun subscribe() {
        // Guard makes repeated subscribe calls a no-op.
        if (subscription == null) {
            subscription =
                InstabugStateEventBus.getInstance().subscribe {
                    onStateChanged(it)
                }
        }
    }

    @JvmStatic
    fun unsubscribe() {
        subscription?.dispose()
        // Clearing the field lets a later subscribe create a fresh subscription.
        subscription = null
    }

    fun onStateChanged(state: BelmetorState) {
        when (state) {
            // Only ENABLED triggers a flush; every other state is ignored.
            BelmetorState.ENABLED -> IBGPendingTraceHandler.flushTraces()
            else -> {}
        }
    }
}
