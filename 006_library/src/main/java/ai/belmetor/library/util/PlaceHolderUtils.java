/*
 * Resolves a user-facing text for a placeholder key. A custom value from SettingsManager wins
 * unless it is null or blank after trimming; otherwise a fallback is returned. The first overload
 * falls back to the given string, and the second to a string resource resolved in the locale that
 * InstabugCore reports.
 */
package ai.belmetor.library.util;

import ai.belmetor.library.BelmetorCustomTextPlaceHolder;
import ai.belmetor.library.core.InstabugCore;
import ai.belmetor.library.settings.SettingsManager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

public class PlaceHolderUtils {

    public static String getPlaceHolder(BelmetorCustomTextPlaceHolder.Key placeHolderKey, String defaultPlaceHolder) {
        BelmetorCustomTextPlaceHolder placeHolders = SettingsManager.getInstance().getCustomPlaceHolders();

        String placeHolder = null;

        if (placeHolders != null) {
            placeHolder = placeHolders.get(placeHolderKey);
        }

        // A custom value of "  " trims to "", so defaultPlaceHolder is returned in its place.
        return (placeHolder == null || placeHolder.trim().equals("")) ? defaultPlaceHolder : placeHolder;
    }

    @NonNull
    public static String getPlaceHolder(@Nullable Context context, BelmetorCustomTextPlaceHolder.Key placeHolderKey, @StringRes int defaultPlaceHolder) {
        BelmetorCustomTextPlaceHolder placeHolders = SettingsManager.getInstance().getCustomPlaceHolders();

        String placeHolder = null;

        if (placeHolders != null) {
            placeHolder = placeHolders.get(placeHolderKey);
        }

        if (placeHolder != null && !placeHolder.trim().isEmpty()) return placeHolder;

        // Without a context the resource cannot be resolved, so an empty string is returned to
        // keep the @NonNull result.
        if (context == null) return "";

        return LocaleUtils.getLocaleStringResource(InstabugCore.getLocale(context), defaultPlaceHolder, context);

    }
}
