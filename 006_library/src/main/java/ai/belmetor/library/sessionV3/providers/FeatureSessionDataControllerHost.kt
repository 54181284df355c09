package ai.belmetor.library.sessionV3.providers

/** A feature that has data of the v3 sessions. */
internal interface FeatureSessionDataControllerHost {
    val sessionDataController: FeatureSessionDataController<out FeatureSessionData?>
}
