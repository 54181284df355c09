package ai.belmetor.library.internal.crossplatform

/** Tells the cross-platform layer's [FeaturesStateListener] the current features state. */
fun interface FeaturesStateNotifier {
    fun notifyFeaturesStateListener()
}
