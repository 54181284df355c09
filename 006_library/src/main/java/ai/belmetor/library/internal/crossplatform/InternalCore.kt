/*
 * Gathers feature queries, listener registration, screenshot captor setup and the network log
 * limit into one entry object, and passes each call to CoreFeaturesProvider or CoreServiceLocator.
 * The callback form of _isFeatureEnabled returns at once and answers later from an IO task, while
 * the Boolean form evaluates on the caller's thread.
 */
package ai.belmetor.library.internal.crossplatform

import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.screenshot.ScreenshotCaptor

object InternalCore {

    fun _isFeatureEnabled(@CoreFeature feature: Int, callback: FeatureStateCallback): Unit =
        CoreFeaturesProvider.queryFeature(feature, callback)

    fun _isFeatureEnabled(@CoreFeature feature: Int): Boolean =
        CoreFeaturesProvider.isFeatureEnabled(feature)

    fun _setFeaturesStateListener(listener: FeaturesStateListener?): Unit =
        CoreFeaturesProvider.setFeaturesStateListener(listener)

    fun _setOnFeaturesUpdatedListener(listener: OnFeaturesUpdatedListener?) {
        CoreServiceLocator.getOnFeaturesUpdatedHandler().featuresUpdatedListener = listener
    }

    fun _setScreenshotCaptor(captor: ScreenshotCaptor) {
        CoreServiceLocator.setScreenshotCaptor(captor)
    }

    fun get_networkLogCharLimit(): Int =
        CoreFeaturesProvider.getNetworkLogCharLimit()
}
