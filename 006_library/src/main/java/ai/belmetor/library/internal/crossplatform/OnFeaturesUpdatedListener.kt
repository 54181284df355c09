package ai.belmetor.library.internal.crossplatform

/** A cross-platform host's listener for updates of the SDK's features. */
fun interface OnFeaturesUpdatedListener {
    fun onFeaturesUpdated()
}
