/*
 * Declares the asynchronous lookup of view rectangles for an activity, plus a factory that builds
 * a ViewHierarchyExtractor. The default filter is fetched from the service locator when create
 * runs. The default node transformer is looked up only when the extractor invokes its provider.
 */
package ai.belmetor.library.screenshot.instacapture

import ai.belmetor.library.interactionstracking.UINodeTransformer
import ai.belmetor.library.internal.Invoker
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator

import android.app.Activity
import android.graphics.Rect
import android.view.View

import java.util.concurrent.Future

internal interface ScreenshotHierarchyExtractor {
    fun extract(activity: Activity): Future<List<Rect>>

    companion object HierarchyExtractorFactory {
        fun create(
            viewsFilter: NodeFilter = CoreServiceLocator.getComposedViewsFilter(),
            nodeTransformerProvider: Invoker<UINodeTransformer<View>> = Invoker { defaultNodeTransformer() }
        ): ScreenshotHierarchyExtractor =
            ViewHierarchyExtractor(
                viewsFilter = viewsFilter,
                nodeTransformerProvider = nodeTransformerProvider
            )

        private fun defaultNodeTransformer(): UINodeTransformer<View> = CoreServiceLocator.getUiNodesTransformer()
    }
}
