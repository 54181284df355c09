/*
 * Finds, on an IO pool task, the screen rectangles of views that the filter wants masked, taken
 * from the activity's decor view and from the extra root views that FieldHelper reports. Each root
 * is turned into an IBGUINode tree by the transformer and walked depth-first. A masked node adds
 * its rectangle, shifted by its root's offset, and its subtree is not visited.
 */
package ai.belmetor.library.screenshot.instacapture

import ai.belmetor.library.instacapture.screenshot.FieldHelper
import ai.belmetor.library.instacapture.screenshot.determineWindowType
import ai.belmetor.library.interactionstracking.IBGUINode
import ai.belmetor.library.interactionstracking.UINodeTransformer
import ai.belmetor.library.internal.Provider
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.library.util.threading.PoolProvider

import android.app.Activity
import android.graphics.Point
import android.graphics.Rect

import java.util.concurrent.Future

internal class ViewRectsCollectorImpl(
    private val viewsFilter: ViewsFilter,
    private val nodeTransformerProvider: Provider<UINodeTransformer>,
) : ViewRectsCollector {

    private fun collectNodeRects(
        viewNode: IBGUINode,
        rects: MutableList<Rect>,
        ignoredViewsIds: IntArray,
        translate: Point,
    ) {
        // Ignored SDK components are skipped together with their whole subtree, so nothing under
        // them is ever masked.
        if (viewNode.isIBGComponent(ignoredViewsIds)) return

        // Masking stops the descent, so a masked container covers its children with one rectangle,
        // and a null asRect adds nothing.
        if (viewsFilter.shouldMask(viewNode)) {
            viewNode
                .asRect()
                ?.let { rect ->
                    rect.translate(translate)
                    rects.add(rect)
                }
        } else {
            for (i in 0 until viewNode.childCount) {
                val child = viewNode.getChildAt(i)

                if (child != null) {
                    collectNodeRects(child, rects, ignoredViewsIds, translate)
                }
            }
        }
    }

    /**
     * Shifts all four edges by the root's offset, for example (10, 20, 110, 70) moved by (0, 48)
     * becomes (10, 68, 110, 118).
     */
    private fun Rect.translate(amount: Point) {
        set(
            left + amount.x,
            top + amount.y,
            right + amount.x,
            bottom + amount.y,
        )
    }

    private fun collectActivityRects(activity: Activity): List<Rect> {
        val rects = ArrayList<Rect>()
        val ignoredViewsIds = CoreServiceLocator.getIgnoredViewsIds()

        // The decor view is walked with a zero offset, and a null window or decor view is skipped.
        activity
            .window
            ?.peekDecorView()
            ?.let { rootView -> nodeTransformerProvider().transform(rootView) }
            ?.let { rootNode ->
                collectNodeRects(rootNode, rects, ignoredViewsIds, Point())
            }

        // Overlay roots are kept only when dialog capture is on, and roots whose window type is 1
        // are dropped in every case.
        val shouldCaptureDialog = SettingsManager.getInstance().shouldCaptureDialog
        FieldHelper
            .getRootViews(activity, ignoredViewsIds)
            .filter { info ->
                !info.isOverlayViews || shouldCaptureDialog
            }
            .filter { info ->
                determineWindowType(info) != 1
            }
            .forEach { info ->
                collectNodeRects(
                    nodeTransformerProvider().transform(info.view),
                    rects,
                    ignoredViewsIds,
                    Point(info.left, info.top),
                )
            }

        return rects
    }

    override fun collectRects(activity: Activity): Future<*> {
        // Collection runs on an IO pool task, so the activity's views are read off the calling
        // thread.
        return PoolProvider.submitIOTask {
            collectActivityRects(activity)
        }
    }
}
