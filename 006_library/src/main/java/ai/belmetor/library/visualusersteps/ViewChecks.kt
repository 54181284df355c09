package ai.belmetor.library.visualusersteps

import ai.belmetor.library.interactionstracking.isInPrivateScope
import android.graphics.Rect
import android.view.View
import android.widget.EditText
import android.widget.TextView

/** Which views a screen label may take text from. */
internal object ViewChecks {
    /** Shown, with a size, and at least partly on screen. */
    fun isDisplayed(view: View?): Boolean =
        view != null && view.isShown && view.width > 0 && view.height > 0 && view.getGlobalVisibleRect(Rect())

    /** Text the user typed, or text in a private view, is never taken. */
    fun isExcluded(textView: TextView): Boolean = textView is EditText || textView.isInPrivateScope()
}
