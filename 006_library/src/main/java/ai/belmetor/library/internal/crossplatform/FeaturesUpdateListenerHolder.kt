package ai.belmetor.library.internal.crossplatform

/** Holds the host's [OnFeaturesUpdatedListener]. */
interface FeaturesUpdateListenerHolder {
    var featuresUpdatedListener: OnFeaturesUpdatedListener?
}
