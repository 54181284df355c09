package ai.belmetor.library.core.eventbus.coreeventbus

/**
 * type groups events. Members of a nested sealed class share one type, so tell them apart with
 * `is` checks.
 */
sealed class IBGSdkCoreEvent(val type: String) {
    object NetworkActivated : IBGSdkCoreEvent(TYPE_NETWORK)

    object CrossPlatformCrashed : IBGSdkCoreEvent(TYPE_CP_CRASH)
    class CrossPlatformScreenChanged(val screenName: String) : IBGSdkCoreEvent(TYPE_CP_STATE_SCREEN_CHANGED)

    /**
     * The event that signals the foreground status is available
     */
    object ForegroundAvailable : IBGSdkCoreEvent(TYPE_FOREGROUNDS_STATUS)

    /**
     * The event that will be called when the SDK has dumped its cache
     */
    object CacheDumped : IBGSdkCoreEvent(TYPE_CACHE_DUMP)

    /**
     * The event that will be called when the SDK version changed
     */
    object SdkVersionChanged : IBGSdkCoreEvent(TYPE_SDK_VERSION)

    /**
     * The event that will be called when the app token changed
     */
    object AppTokenChanged: IBGSdkCoreEvent(TYPE_APP_TOKEN)

    /**
     * The event that will be called when the OS version changed
     */
    object OSVersionChanged: IBGSdkCoreEvent(TYPE_OS_VERSION)
    /**
     * Carries the raw response, and its type is separate from the Features group.
     */
    class FeaturesFetched(val response: String) : IBGSdkCoreEvent(TYPE_FEATURES_FETCHED)
    sealed class Features : IBGSdkCoreEvent(TYPE_FEATURES) {
        /**
         * The event that will be called when the SDK features are fetched
         */
        object Fetched: Features()
        object Updated: Features()
    }

    object EncryptionStateChanged : IBGSdkCoreEvent(TYPE_ENCRYPTION_STATE)

    /**
     * The event that will be called when the repro mode changes
     */
    class ReproState(val modesMap: Map<Int, Int>) : IBGSdkCoreEvent(TYPE_REPRO_STATE)
    object OverAirVersionChanged : IBGSdkCoreEvent(TYPE_OVER_AIR_VERSION)
    object WebViewsSDKConfigurationChanged: IBGSdkCoreEvent(TYPE_WEB_VIEWS_CONFIGURATION_CHANGES)

    object WebViewMonitoringState : IBGSdkCoreEvent(TYPE_WEB_VIEW_MONITORING_STATE)

    sealed class Session : IBGSdkCoreEvent(TYPE_SESSION) {
        object SessionStarted : Session()
        object SessionFinished : Session()
    }

    sealed class V3Session : IBGSdkCoreEvent(TYPE_V3_SESSION) {
        class V3StartedInForeground(val startTime: Long, val uuid: String, val partialId: UInt) : V3Session()
        object V3SessionStarted : V3Session()
        object V3SessionFinished : V3Session()
    }

    sealed class User : IBGSdkCoreEvent(TYPE_USER) {
        object LoggedIn : User()
        object LoggedOut : User()
    }

    /**
     * Uses the class's simple name, so events sharing a type still print differently.
     */
    override fun toString(): String {
        return "BelmetorSdkCoreEvent." + this::class.simpleName
    }
}
