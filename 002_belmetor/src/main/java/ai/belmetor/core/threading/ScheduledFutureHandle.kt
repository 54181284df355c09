/*
 * Cancels a scheduled future without interrupting a run already in progress.
 */
package ai.belmetor.core.threading

import java.util.concurrent.ScheduledFuture

public class ScheduledFutureHandle(private val future: ScheduledFuture<*>) : Cancellable {
    public override fun cancel() {
        future.cancel(false)
    }
}
