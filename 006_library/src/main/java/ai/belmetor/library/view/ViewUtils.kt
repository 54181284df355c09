package ai.belmetor.library.view

import android.content.Context

object ViewUtils {
    /** [dp] in the pixels of [context]'s display. */
    @JvmStatic
    fun convertDpToPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density
}
