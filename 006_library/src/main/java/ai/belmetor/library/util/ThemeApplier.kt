package ai.belmetor.library.util

import ai.belmetor.library.BuildFieldsProvider
import ai.belmetor.library.model.BelmetorTheme
import ai.belmetor.library.settings.SettingsManager
import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

/**
 * Helper object to apply styles to views.
 */
internal object ThemeApplier {
    /**
     * A color equal to 0 means "not set", and every setter here skips it. As a result, a theme can
     * never apply the color int 0.
     */
    const val DEFAULT_COLOR = 0

    /**
     * Applies title text style to a [TextView].
     *
     * @param textView the [TextView] to whose style will be applied
     * @param theme    the [BelmetorTheme] that contains style attributes
     */
    @JvmStatic
    fun applyTitleStyle(textView: TextView?, theme: BelmetorTheme?) {
        // A null theme leaves the view untouched. The same holds for the other text-style helpers.
        if (theme != null) {
            applyStyle(
                textView,
                theme.primaryTextFont,
                theme.titleTextColor,
                theme.primaryTextStyle,
            )
        }
    }

    /**
     * Applies primary text style to a [TextView].
     *
     * @param textView the [TextView] to whose style will be applied
     * @param theme    the [BelmetorTheme] that contains style attributes
     */
    @JvmStatic
    fun applyPrimaryTextStyle(textView: TextView?, theme: BelmetorTheme?) {
        if (theme != null) {
            applyStyle(
                textView,
                theme.primaryTextFont,
                theme.primaryTextColor,
                theme.primaryTextStyle,
            )
        }
    }

    /**
     * Applies secondary text style to a [TextView].
     *
     * @param textView the [TextView] to whose style will be applied
     * @param theme    the [BelmetorTheme] that contains style attributes
     */
    @JvmStatic
    fun applySecondaryTextStyle(textView: TextView?, theme: BelmetorTheme?) {
        if (theme != null) {
            applyStyle(
                textView,
                theme.secondaryTextFont,
                theme.secondaryTextColor,
                theme.secondaryTextStyle,
            )
        }
    }

    /**
     * Applies call to action text style to a [Button].
     *
     * @param button the [Button] to whose style will be applied.
     * @param theme  the [BelmetorTheme] that contains style attributes.
     */
    @JvmStatic
    fun applyCtaStyle(button: Button?, theme: BelmetorTheme?) {
        // The CTA text color comes from SettingsManager, not the theme. A primaryColor of -1 is
        // treated as unset and leaves the current color.
        if (button != null) {
            val color = SettingsManager.getInstance().primaryColor
            if (color != -1) {
                button.setTextColor(color)
            }
            if (theme != null) {
                // Without a CTA font, the button keeps its current typeface and only the theme's
                // style is applied. Text color is set even when the theme is null.
                if (theme.ctaTextFont != null) {
                    button.setTypeface(theme.ctaTextFont, theme.ctaTextStyle)
                } else {
                    button.setTypeface(
                        button.getTypeface(),
                        theme.ctaTextStyle,
                    )
                }
            }
        }
    }

    /**
     * Applies background color to a [View]
     *
     * @param view  the [View] to have its background changed
     * @param theme the [BelmetorTheme] that contains the styling
     */
    @JvmStatic
    fun setScreenBackground(view: View?, theme: BelmetorTheme?) {
        if (view != null && theme != null) {
            // The background only changes when a color is set. DEFAULT_COLOR leaves whatever
            // background the view already has.
            if (theme.backgroundColor != DEFAULT_COLOR) {
                view.setBackgroundColor(theme.backgroundColor)
            }
        }
    }

    /**
     * Applies the appearance style to an [EditText].
     *
     * @param editText the [EditText] to be updated.
     * @param theme    the [BelmetorTheme] that contains style attributes.
     */
    @JvmStatic
    fun applyEditTextStyle(editText: EditText?, theme: BelmetorTheme?) {
        if (editText != null && theme != null) {
            // setting typeface
            val typeface =
                if (theme.primaryTextFont != null) {
                    theme.primaryTextFont
                } else {
                    editText.typeface
                }
            editText.setTypeface(typeface, theme.primaryTextStyle)

            // set color style
            if (theme.secondaryTextColor != DEFAULT_COLOR) {
                editText.setHintTextColor(theme.secondaryTextColor)
                // setting tint for bottom line
                editText.background.setColorFilter(
                    PorterDuffColorFilter(
                        theme.secondaryTextColor,
                        PorterDuff.Mode.SRC_IN,
                    ),
                )
            }
            if (theme.primaryTextColor != DEFAULT_COLOR) {
                editText.setTextColor(theme.primaryTextColor)
            }
        }
    }

    /**
     * Sets view background resource by given [Drawable].
     *
     * @param view     the [View] to which the drawable will be set.
     * @param drawable the [Drawable] set as view background resource.
     */
    @JvmStatic
    @SuppressLint("NewApi")
    fun setViewBackground(view: View?, drawable: Drawable?) {
        if (view != null && drawable != null) {
            // setBackground, used by the background property, exists from JELLY_BEAN on. Earlier
            // versions need the deprecated setBackgroundDrawable.
            if (BuildFieldsProvider.provideBuildVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
                view.background = drawable
            } else {
                @Suppress("DEPRECATION")
                view.setBackgroundDrawable(drawable)
            }
        }
    }

    /**
     * This is shared by the title, primary and secondary helpers. A null font keeps the current
     * typeface but still applies the style, and DEFAULT_COLOR leaves the text color unchanged.
     */
    private fun applyStyle(
        textView: TextView?,
        font: Typeface?,
        color: Int,
        style: Int,
    ) {
        if (textView != null) {
            if (font != null) {
                textView.setTypeface(font, style)
            } else {
                textView.setTypeface(textView.typeface, style)
            }
            if (color != DEFAULT_COLOR) {
                textView.setTextColor(color)
            }
        }
    }
}
