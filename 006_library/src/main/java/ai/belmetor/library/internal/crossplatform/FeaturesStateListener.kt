/*
 * Receives each CoreFeaturesState snapshot pushed by the features provider.
 */
package ai.belmetor.library.internal.crossplatform

fun interface FeaturesStateListener {
    operator fun invoke(featuresState: CoreFeaturesState)
}
