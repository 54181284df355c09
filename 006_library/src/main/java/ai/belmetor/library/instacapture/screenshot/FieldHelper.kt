package ai.belmetor.library.instacapture.screenshot

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.WindowManager

/** Reads the process's window roots from the framework's WindowManagerGlobal. */
internal object FieldHelper {

    /**
     * The shown root views of the activity's windows (its own, its dialogs and the popups on it),
     * in the order they were added, bottom first. Roots whose id is ignored are left out; an
     * empty list when the framework fields can't be read.
     */
    @JvmStatic
    fun getRootViews(activity: Activity, ignoredViewsIds: IntArray?): List<RootViewInfo> = runCatching {
        val decorView = activity.window.peekDecorView() ?: return emptyList()
        val tokens = listOf(activity.window.attributes.token, decorView.windowToken)
        val origin = IntArray(2).also { decorView.getLocationOnScreen(it) }
        readRoots()
            .filter { (view, params) -> view === decorView || tokens.any { it != null && it === params.token } }
            .filter { (view, _) -> view.isShown && ignoredViewsIds?.contains(view.id) != true }
            .map { (view, params) ->
                val location = IntArray(2).also { view.getLocationOnScreen(it) }
                val left = location[0] - origin[0]
                val top = location[1] - origin[1]
                RootViewInfo(view, Rect(left, top, left + view.width, top + view.height), params, view !== decorView)
            }
    }.getOrDefault(emptyList())

    private fun readRoots(): List<Pair<View, WindowManager.LayoutParams>> {
        val globalClass = Class.forName("android.view.WindowManagerGlobal")
        val global = globalClass.getMethod("getInstance").invoke(null)
        fun field(name: String): Any? = globalClass.getDeclaredField(name).apply { isAccessible = true }.get(global)
        // Copied under the framework's own lock, as windows are added on the main thread.
        return synchronized(field("mLock") ?: global) {
            val views = (field("mViews") as List<*>).toList()
            val params = (field("mParams") as List<*>).toList()
            views.zip(params).mapNotNull { (view, param) ->
                if (view is View && param is WindowManager.LayoutParams) view to param else null
            }
        }
    }
}
