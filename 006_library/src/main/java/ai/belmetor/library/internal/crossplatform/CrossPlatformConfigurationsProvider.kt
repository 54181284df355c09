package ai.belmetor.library.internal.crossplatform

/** Told when configurations the cross-platform layers read have changed. */
internal fun interface CrossPlatformConfigurationsProvider {
    fun notifyConfigurationsChanged()
}
