/*
 * Returns the activity root view's bounds in window coordinates, or null if the window, decor view
 * or root is absent or a call throws.
 */
@file:JvmName("ViewBoundsUtils")

package ai.belmetor.library.instacapture.utility

import android.app.Activity
import android.graphics.Rect

fun Activity.getRootViewBoundsInWindow(): Rect? =
    runCatching {
        window?.peekDecorView()?.rootView?.let {
            val pos = IntArray(2)
            it.getLocationInWindow(pos)
            Rect(pos[0], pos[1], pos[0] + it.width, pos[1] + it.height)
        }
    }.getOrNull()
