/*
 * Holds the v3 session data provider and the rating dialog objects as lazy singletons. The rating
 * dialog detector and the custom rating manager both get this one data provider, the sessions'
 * executor from SessionDependencies and the same two configurations. The detector writes its state
 * only on that executor, which is also where SessionManager handles session events.
 */
package ai.belmetor.library.sessionV3.di

import ai.belmetor.library.sessionV3.configurations.RatingDialogDetectionConfigurations
import ai.belmetor.library.sessionV3.providers.SessionDataProvider
import ai.belmetor.library.sessionV3.providers.SessionDataProviderImpl
import ai.belmetor.library.sessionV3.ratingDialogDetection.CustomRatingDialogApi
import ai.belmetor.library.sessionV3.ratingDialogDetection.CustomRatingDialogManager
import ai.belmetor.library.sessionV3.ratingDialogDetection.KeyboardDetectorProvider
import ai.belmetor.library.sessionV3.ratingDialogDetection.KeyboardDurationDetectorImpl
import ai.belmetor.library.sessionV3.ratingDialogDetection.RatingDialogDataMapper
import ai.belmetor.library.sessionV3.ratingDialogDetection.RatingDialogDetector
import ai.belmetor.library.sessionV3.ratingDialogDetection.ScreenTransitionListener

/** The v3 sessions' data provider and rating dialog pieces. */
internal object SessionServiceLocator {
    /**
     * Built on first use; getDataProvider, the detector and the custom rating manager all share
     * this one instance.
     */
    private val sessionDataProvider: SessionDataProvider by lazy { SessionDataProviderImpl() }

    /**
     * Lets Java callers reach the getter as a static method.
     */
    @JvmStatic
    fun getDataProvider(): SessionDataProvider = sessionDataProvider

    /** The rating dialog detector; the screen tracker tells it the screen transitions. */
    @JvmStatic
    val ratingDialogDetector: ScreenTransitionListener by lazy {
        // The keyboard duration detector and its KeyboardDetectorProvider are built here, once,
        // together with the rating dialog detector, and only this detector gets them.
        RatingDialogDetector(
            SessionDependencies.executor,
            sessionDataProvider,
            KeyboardDurationDetectorImpl(KeyboardDetectorProvider()),
            RatingDialogDetectionConfigurations,
            SessionDependencies.configurations,
        )
    }

    /**
     * On a property, this gives Java callers a static getter; the lazy value is built on the first
     * read.
     */
    @JvmStatic
    val customRatingDialogApi: CustomRatingDialogApi by lazy {
        // Gets the same data provider and configurations as the detector, so both read the same
        // session readiness and enabled flags.
        CustomRatingDialogManager(
            sessionDataProvider,
            RatingDialogDetectionConfigurations,
            SessionDependencies.configurations,
            SessionDependencies.executor,
        )
    }

    /**
     * Turns the detector's RatingDialogData into the value SessionManager stores as a session's
     * rating data.
     */
    val ratingDialogDataMapper by lazy { RatingDialogDataMapper() }
}
