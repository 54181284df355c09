/*
 * Collects rectangles of views that a node filter selects, for use as screenshot masks. The decor
 * view and the activity's other root windows are turned into node trees and walked depth-first,
 * with each root's rectangles shifted by that window's position. The walk runs on the IO pool
 * behind a Future.
 */
package ai.belmetor.library.screenshot.instacapture

import ai.belmetor.library.instacapture.screenshot.FieldHelper
import ai.belmetor.library.instacapture.screenshot.windowType
import ai.belmetor.library.interactionstracking.IBGUINode
import ai.belmetor.library.interactionstracking.UINodeTransformer
import ai.belmetor.library.internal.Invoker
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.library.util.threading.PoolProvider

import android.app.Activity
import android.graphics.Point
import android.graphics.Rect
import android.view.View

import java.util.concurrent.Future

internal class ViewHierarchyExtractor(
    private val viewsFilter: NodeFilter,
    private val nodeTransformerProvider: Invoker<UINodeTransformer<View>>
) : ScreenshotHierarchyExtractor {
    private fun collectRects(
        node: IBGUINode,
        rects: MutableList<Rect>,
        ignoredViews: IntArray,
        translate: Point
    ) {
        // Ignored components are skipped together with their subtree. A matching node adds its
        // rectangle and its children are not visited, even when asRect is null. Any other node
        // recurses into every child.
        when {
            node.isIBGComponent(ignoredViews) -> return
            viewsFilter.matches(node) -> node.asRect()?.let {
                it.translateRect(translate)
                rects.add(it)
            }

            else -> {
                for (index in 0 until node.childCount) {
                    node.getChildAt(index)?.let { collectRects(it, rects, ignoredViews, translate) }
                }
            }
        }
    }

    /**
     * Shifts the rectangle in place; for example, (10, 20, 50, 60) with offset (100, 200) becomes
     * (110, 220, 150, 260).
     */
    private fun Rect.translateRect(amount: Point) {
        set(
            left + amount.x,
            top + amount.y,
            right + amount.x,
            bottom + amount.y
        )
    }

    private fun collectActivityRects(activity: Activity): List<Rect> {
        val rects = mutableListOf<Rect>()

        val ignoredViewIds = CoreServiceLocator.getIgnoredViewsIds()

        // The decor view sits at the origin, so no shift is applied; this step adds nothing if the
        // window or the decor view is absent.
        activity.window?.peekDecorView()
            ?.let { nodeTransformerProvider().transform(it) }
            ?.let { collectRects(it, rects, ignoredViewIds, Point(0, 0)) }

        // Overlay roots are kept only when dialog capture is enabled, roots whose windowType is 1
        // are dropped, and each remaining root is offset by its left and top.
        SettingsManager.getInstance().shouldCaptureDialog
            .let { captureDialogs ->
                FieldHelper.getRootViews(activity, ignoredViewIds)
                    .filter { !it.isOverlayViews || captureDialogs }
                    .filterNot {
                        when (it.windowType) {
                            1 -> true
                            else -> false
                        }
                    }
                    .forEach {
                        collectRects(
                            nodeTransformerProvider().transform(it.view),
                            rects,
                            ignoredViewIds,
                            Point(it.left, it.top)
                        )
                    }
            }
        return rects
    }

    override fun extract(activity: Activity): Future<List<Rect>> = PoolProvider.submitIOTask {
        collectActivityRects(activity)
    }
}
