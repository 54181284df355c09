package ai.belmetor.library.interactionstracking

import ai.belmetor.library.model.UserStep
import ai.belmetor.library.visualusersteps.TouchedView

import android.content.Context
import android.graphics.Rect

import androidx.annotation.IntDef

import java.util.concurrent.Future

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * A UI element as seen by the gesture target search, independent of the underlying toolkit.
 */
interface IBGUINode {

    val isVisible: Boolean

    /**
     * Returns true if the view is clickable
     */
    val isClickable: Boolean

    /**
     * Returns true if the long click is enabled for this view
     */
    val isLongClickable: Boolean

    val childCount: Int

    val isAContainer: Boolean

    val zOrder: Float

    val isScrollable: Boolean

    val isSwipeable: Boolean

    val componentClassName: String

    val isCheckable: Boolean

    val isChecked: Boolean

    val isMovableWithProgress: Boolean

    val isTextField: Boolean

    val isFocusable: Boolean

    /**
     * determine if this view(ie. node) is in-itself a valid touch target
     */
    val isValidTappableTarget: Boolean
        get() = true

    /**
     * same as [ai.belmetor.library.interactionstracking.isPrivate]
     */
    val isPrivate: Boolean

    /**
     * Nodes reporting true are never valid touch targets.
     */
    fun isIBGView(): Boolean

    /**
     * Bit set of Type flags; several may be set at once.
     */
    @Type
    val type: Int

    /**
     * determines if touch location intersects this node's target area
     */
    fun isTouchWithinBounds(x: Float, y: Float): Boolean

    /**
     * counts as a "valid target" only if:
     * - not an IBG view
     * - is visible
     * - contains gesture point
     */
    fun isValidTouchTarget(x: Float, y: Float) =
        !isIBGView() && isVisible && isTouchWithinBounds(x, y)

    /**
     * True when this node is a non-interactive container that may only overlay the real gesture target;
     * such nodes are skipped while searching for the gesture target.
     */
    val isPotentialOverlay: Boolean

    /**
     * Retrieves a child [IBGUINode] instance at the specified index, or null where the child
     * does not exist.
     */
    fun getChildAt(index: Int): IBGUINode?

    fun asTouchedView(): Future<TouchedView>?

    fun asRect(): Rect?

    fun asUserStep(gesture: String, holder: Context): UserStep

    fun isIBGComponent(ibgComponentsIds: IntArray): Boolean

    fun isPrivateOrShouldMaskSelf(): Boolean

    /**
     * Values are single bits. UNDEFINED is zero and sets no bit.
     */
    @IntDef(
        Type.UNDEFINED,
        Type.LABEL,
        Type.INPUT_FIELD,
        Type.WEB_VIEW,
        Type.MEDIA
    )
    @Retention(AnnotationRetention.SOURCE)
    annotation class Type {
        companion object {
            const val UNDEFINED: Int = 0
            /**
             * Distinct bits: LABEL 1, INPUT_FIELD 2, MEDIA 4, WEB_VIEW 8.
             */
            const val LABEL: Int = 1 shl 0x0
            const val INPUT_FIELD: Int = 1 shl 0x1
            const val MEDIA: Int = 1 shl 0x2
            const val WEB_VIEW: Int = 1 shl 0x3
        }
    }
}
