package ai.belmetor.library.sessionV3.configurations

import ai.belmetor.library.Belmetor
import ai.belmetor.library.BelmetorFeature
import ai.belmetor.library.Feature
import ai.belmetor.library.core.InstabugCore

/**
 * The rating dialog detection's configurations: on while the features response leaves
 * rating_dialog_detection on and the SDK is enabled. The interval is the custom rating's window
 * (µs): a session that ends within it after the custom rating dialog counts as redirected to the store.
 */
internal object RatingDialogDetectionConfigurations : RateDetectionConfigurations {
    private const val CUSTOM_RATING_WINDOW_MICROS = 5_000_000L

    override fun isEnabled(): Boolean =
        InstabugCore.getFeatureState(BelmetorFeature.RATING_DIALOG_DETECTION) == Feature.State.ENABLED

    override fun isDataCollectionEnabled(): Boolean = Belmetor.isEnabled()

    override fun getCustomRatingWindow(): Long = CUSTOM_RATING_WINDOW_MICROS
}
