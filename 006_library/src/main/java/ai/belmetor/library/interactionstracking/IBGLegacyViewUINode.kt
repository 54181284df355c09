/*
 * Wraps an Android View as a gesture-tracking UI node. It sorts the view into type bit flags,
 * exposes ViewGroup children as nodes built by the supplied transformer, and decides whether a
 * non-interactive container is a likely overlay. The view is read through a reference held by the
 * base class that may be empty. Most members catch failures and return a neutral value, but
 * childCount throws once the view is gone.
 */
package ai.belmetor.library.interactionstracking

import ai.belmetor.library.internal.servicelocator.CoreServiceLocator

import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SearchView

internal class IBGLegacyViewUINode(originView: View, nextGenTransformer: UINodeTransformer<View>) :
    BaseIBGLegacyViewUINode<View>(originView, nextGenTransformer) {
    @IBGUINode.Type
    private fun inferType(): Int {
        // Flags are OR-ed, so one view can carry several. An EditText is also a TextView, so it
        // yields LABEL|INPUT_FIELD = 3. A missing view or any other failure gives UNDEFINED (0).
        return try {
            val v = requireNotNull(originViewRef.get()) { "Origin View is null" }

            var type = IBGUINode.Type.UNDEFINED

            if (v.isOfLabelType()) {
                type = type.or(IBGUINode.Type.LABEL)
            }

            if (v.isOfInputType()) {
                type = type.or(IBGUINode.Type.INPUT_FIELD)
            }

            if (v.isOfMediaType()) {
                type = type.or(IBGUINode.Type.MEDIA)
            }

            if (v.isOfWebViewType()) {
                type = type.or(IBGUINode.Type.WEB_VIEW)
            }

            type
        } catch (e: Throwable) {
            IBGUINode.Type.UNDEFINED
        }
    }

    private fun View.isOfWebViewType(): Boolean = this is WebView

    private fun View.isOfLabelType(): Boolean = this is TextView

    private fun View.isOfInputType(): Boolean =
        when (this) {
            is EditText,
            is SearchView,
            is android.widget.SearchView,
            -> true

            else -> false
        }

    private fun View.isOfMediaType(): Boolean =
        when (this) {
            is ImageView,
            is ImageSwitcher,
            is SurfaceView,
            is TextureView,
            -> true

            else -> false
        }

    /**
     * Any view that is not a ViewGroup has 0 children. requireNotNull here is not caught.
     */
    override val childCount: Int
        get() {
            val v = requireNotNull(originViewRef.get()) { "Origin View is null" }

            return if (v is ViewGroup) {
                v.childCount
            } else {
                0
            }
        }

    /**
     * This is recomputed on every read, so it follows the view's current class.
     */
    override val type: Int
        get() {
            return inferType()
        }

    /**
     * The released-view check sits outside the try and throws. Failures after it, or an index with
     * no child, give null.
     */
    override fun getChildAt(index: Int): IBGUINode? {
        val v = requireNotNull(originViewRef.get()) { "Origin View is null" }

        return try {
            if (v !is ViewGroup) return null

            v.getChildAt(index)?.let { nextGenTransformer.transform(it) }
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * A non-clickable ViewGroup counts as an overlay only when it has no children, or exactly one
     * non-ViewGroup child that is neither clickable nor long-clickable. Any failure gives false.
     */
    override val isPotentialOverlay: Boolean
        get() {
            return try {
                val v = requireNotNull(originViewRef.get()) { "Origin View is null" }

                if (isSystemWrapperOverlay()) {
                    return true
                }

                if (v !is ViewGroup) {
                    return false
                }

                if (v.isClickable) {
                    return false
                }

                if (v.isLongClickable) {
                    return false
                }

                // Despite the name, every child is counted. Any ViewGroup child ends the check
                // with false, so reaching the count means all children are plain views.
                var lastClickableChildIndex = -1
                val clickableChildsCount = v.childCount.let { len ->
                    var count = 0
                    repeat(len) { i ->
                        if (v.getChildAt(i) is ViewGroup) {
                            return false
                        }

                        count++
                        lastClickableChildIndex = i
                    }

                    count
                }

                if (clickableChildsCount > 1) {
                    return false
                }

                if (lastClickableChildIndex == -1) {
                    return true
                }

                return v.getChildAt(lastClickableChildIndex).run {
                    !isClickable && !isLongClickable
                }
            } catch (e: Throwable) {
                false
            }
        }

    override fun isPrivateOrShouldMaskSelf(): Boolean {
        // The filter is checked even when the node is already in private scope.
        val shouldMask = CoreServiceLocator.getComposedViewsFilter().matches(this)
        return isInPrivateScope || shouldMask
    }
}
