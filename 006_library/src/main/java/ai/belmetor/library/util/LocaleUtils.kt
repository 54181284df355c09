/*
 * Copies the context's configuration, sets the locale on the copy, and reads the string through a
 * context built from it. The given context's configuration stays unchanged.
 */
package ai.belmetor.library.util

import android.content.Context
import android.content.res.Configuration
import androidx.annotation.StringRes
import java.util.Locale

/** Resources read in a given locale. */
object LocaleUtils {
    @JvmStatic
    fun getLocaleStringResource(locale: Locale, @StringRes resourceId: Int, context: Context): String {
        val configuration = Configuration(context.resources.configuration).apply { setLocale(locale) }
        return context.createConfigurationContext(configuration).getString(resourceId)
    }
}
