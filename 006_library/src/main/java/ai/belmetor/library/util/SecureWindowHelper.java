package ai.belmetor.library.util;

import android.app.Activity;
import android.view.WindowManager.LayoutParams;

/**
 * SecureWindowHelper is a utility class to check if a window is secure.
 * A window is secure if it has the FLAG_SECURE flag set,
 * which prevents screenshots and view hierarchy inspection.
 */
public final class SecureWindowHelper {

    public static final SecureWindowHelper instance = new SecureWindowHelper();

    private SecureWindowHelper() {
    }

    /**
     * Check if a window is secure.
     *
     * @param activity The activity to check for secure window.
     * @return true if the window is secure, false otherwise.
     */
    public static boolean isFlagSecure(Activity activity) {
        // A null activity counts as not secure instead of throwing.
        if (activity != null) {
            int flags = activity.getWindow().getAttributes().flags;
            // Only the FLAG_SECURE bit decides; any other window flags do not affect the result.
            return (flags & LayoutParams.FLAG_SECURE) != 0;
        }
        return false;
    }
}
