package ai.belmetor.library.model

import android.graphics.Typeface

/** The host's styling of the SDK's screens; a color of 0 is unset. */
class BelmetorTheme {
    var primaryTextFont: Typeface? = null
    var primaryTextColor: Int = 0
    var primaryTextStyle: Int = Typeface.NORMAL
    var secondaryTextFont: Typeface? = null
    var secondaryTextColor: Int = 0
    var secondaryTextStyle: Int = Typeface.NORMAL
    var titleTextColor: Int = 0
    var ctaTextFont: Typeface? = null
    var ctaTextStyle: Int = Typeface.NORMAL
    var backgroundColor: Int = 0
}
