package ai.belmetor.library.internal.crossplatform

/** Receives whether a [CoreFeature] is enabled. */
fun interface FeatureStateCallback {
    operator fun invoke(isEnabled: Boolean)
}
