/*
 * Declares collection of masked view rectangles for an activity, returned as a Future, and a
 * factory whose defaults come from CoreServiceLocator.
 */
package ai.belmetor.library.screenshot.instacapture

import ai.belmetor.library.interactionstracking.UINodeTransformer
import ai.belmetor.library.internal.Provider
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator

import android.app.Activity

import java.util.concurrent.Future

internal interface ViewRectsCollector {
    fun collectRects(activity: Activity): Future<*>

    companion object ViewRectsCollectorFactory {
        // The default filter is fetched when create runs, while the transformer is passed as a
        // Provider over defaultNodeTransformer rather than fetched here.
        fun create(
            viewsFilter: ViewsFilter = CoreServiceLocator.getComposedViewsFilter(),
            nodeTransformerProvider: Provider<UINodeTransformer> = Provider(::defaultNodeTransformer),
        ): ViewRectsCollector {
            return ViewRectsCollectorImpl(viewsFilter, nodeTransformerProvider)
        }

        private fun defaultNodeTransformer(): UINodeTransformer = CoreServiceLocator.getUiNodesTransformer()
    }
}
