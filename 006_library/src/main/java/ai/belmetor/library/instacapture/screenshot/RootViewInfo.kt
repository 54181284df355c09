package ai.belmetor.library.instacapture.screenshot

import android.graphics.Rect
import android.view.View
import android.view.WindowManager

/**
 * A window's root view, its frame relative to the activity's window and its layout params.
 * Overlay views are the windows above the activity's own (dialogs, popups).
 */
internal class RootViewInfo(
    val view: View,
    val rect: Rect,
    val layoutParams: WindowManager.LayoutParams,
    val isOverlayViews: Boolean,
) {
    val left: Int get() = rect.left
    val top: Int get() = rect.top
}
