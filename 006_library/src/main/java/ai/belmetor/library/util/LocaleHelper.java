package ai.belmetor.library.util;

import android.content.Context;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.Locale;

public class LocaleHelper {

    public static boolean isRTL(@NonNull Context context) {
        // getLayoutDirection needs API 17. Below that, or with a null context, the default locale
        // decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || context == null) {
            return isRTL(Locale.getDefault());
        }

        // new better API to check layout direction
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * @param locale is the user locale
     * @return true if the direction is RTL for the passed locale
     */
    public static boolean isRTL(Locale locale) {
        // Direction is judged only from the first character of the locale's display name. An empty
        // display name makes charAt(0) throw.
        byte directionality = Character.getDirectionality(locale.getDisplayName().charAt(0));
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }
}
