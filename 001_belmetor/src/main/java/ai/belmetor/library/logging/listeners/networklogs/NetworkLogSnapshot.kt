/*
 * Sets the snapshot's cancel flag in place and returns that same snapshot, allowing chained calls.
 */
package ai.belmetor.library.logging.listeners.networklogs

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
fun NetworkLogSnapshot.stampCanceled(isCanceled: Boolean): NetworkLogSnapshot {
    this.isCanceled = isCanceled
    return this
}
