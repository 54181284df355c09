package ai.belmetor.library.visualusersteps

import ai.belmetor.library.interactionstracking.isInPrivateScope
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.concurrent.Future
import java.util.concurrent.FutureTask

/**
 * Labels a touched view on the caller's thread, the main thread of touch tracking, as views are
 * not read off it: its own text or content description, the texts of a container, else its
 * resource name. Private views get no label.
 */
internal class TouchedViewFinder private constructor() {

    fun find(view: View): Future<TouchedView> = FutureTask { TouchedView(labelOf(view)) }.also { it.run() }

    private fun labelOf(view: View): String? {
        if (view.isInPrivateScope()) return null
        val text = when {
            view is TextView && !ViewChecks.isExcluded(view) -> view.text?.toString()
            !view.contentDescription.isNullOrBlank() -> view.contentDescription.toString()
            view is ViewGroup -> ViewTextCollector(view).buildLabel()
            else -> null
        }
        return text?.takeIf { it.isNotBlank() } ?: resourceName(view)
    }

    private fun resourceName(view: View): String? =
        view.id.takeIf { it != View.NO_ID }?.let { runCatching { view.resources.getResourceEntryName(it) }.getOrNull() }

    companion object {
        private val singleton by lazy { TouchedViewFinder() }

        @JvmStatic
        fun getInstance(): TouchedViewFinder = singleton
    }
}
