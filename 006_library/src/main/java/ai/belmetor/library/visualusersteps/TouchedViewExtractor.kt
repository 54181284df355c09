/*
 * Contract for deriving an optional TouchedView from a View and a prior TouchedView.
 */
package ai.belmetor.library.visualusersteps

import android.view.View

internal interface TouchedViewExtractor {
    val shouldDependOnNative: Boolean
    fun extract(view: View, touchedView: TouchedView): TouchedView?
}
