package ai.belmetor.library.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;

/**
 * Utility class for safely handling operations related to Android system services
 * to avoid null checks repeated in multiple places.
 */
public class SystemServiceUtils {

    private SystemServiceUtils() {
        // Prevent instantiation
    }

    /**
     * Safely hides the keyboard/input method if applicable.
     *
     * @param activity The activity in which to hide the keyboard
     */
    public static void hideInputMethod(Activity activity) {
        // Uses the focused view's window. If nothing has focus, the keyboard is left as it is.
        final View currentFocusedView = activity.getCurrentFocus();
        if (currentFocusedView != null) {
            final InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // Flag 0 hides the keyboard however it was shown, not only when it was shown
                // implicitly.
                inputMethodManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
            }
        }
    }

    /**
     * Safely hides keyboard with a specific view reference
     *
     * @param activity The activity in which to hide the keyboard
     * @param view     The view to use for the keyboard hiding action
     */
    public static void hideInputMethod(Activity activity, @Nullable View view) {
        // A null view makes this a no-op. The activity must still be non-null.
        if (view != null) {
            final InputMethodManager imm =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // The keyboard hidden is the one for the passed view's window, not necessarily the
                // focused one.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}
