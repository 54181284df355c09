package ai.belmetor.library.core.eventbus.coreeventbus

/**
 * Events broadcasted by the SDK to the same JVM, between components
 */
sealed class IBGSdkCoreEvent(val type: String) {

    /**
     * Events related to features
     */
    sealed class Features : IBGSdkCoreEvent("features") {

        /**
         * the sdk has received an update to the features
         */
        object Updated : Features()

        /**
         * features are fetched
         */
        object Fetched : Features()
    }

    /**
     * Events related to sessions
     */
    sealed class Session : IBGSdkCoreEvent("session") {
        /**
         * Session is started
         */
        object SessionStarted : Session()

        /**
         * Session is finished
         */
        object SessionFinished : Session()
    }

    /**
     * Added for V3 Sessions in foreground
     */
    sealed class V3Session : IBGSdkCoreEvent("v3_session") {

        /**
         * Added for v3 Foreground sessions
         * Event published when a session has finished
         */
        object V3SessionFinished : V3Session()

        /**
         * Added for v3 Foreground sessions
         * Event published when a foreground session has started
         */
        object V3SessionStarted : V3Session()

        /**
         * [startTime] session creation time stamp.
         * [uuid] The session UUID.
         * [partialId] unique id for each session UUID to indicate repetition usage of the same session
         */
        class V3StartedInForeground(val startTime: Long, val uuid: String, val partialId: UInt) : V3Session()
    }

    /**
     * Events related to Encryption
     */

    /**
     * Encryption state changes
     */
    object EncryptionStateChanged : IBGSdkCoreEvent("encryption_state")

    /**
     * Added for OS_VERSION
     *
     * OS Version changed
     */
    object OSVersionChanged : IBGSdkCoreEvent("os_version")

    /**
     * Added for sdk version
     *
     * Sdk version changed
     */
    object SdkVersionChanged : IBGSdkCoreEvent("sdk_version")

    /**
     * Features response fetched
     */
    class FeaturesFetched(val response: String) : IBGSdkCoreEvent(type = "featuresFetched")

    /**
     * Over air event changed
     */
    object OverAirVersionChanged : IBGSdkCoreEvent("overair_version")

    /**
     * Added for a change in the overall foreground availability including foreground features of all products
     *
     * Changed the state of the foreground activation for a product
     */
    object ForegroundAvailable : IBGSdkCoreEvent("foreground_status")

    /**
     * Added for APP_TOKEN
     *
     * App token changed
     */
    object AppTokenChanged : IBGSdkCoreEvent("app_token")

    /**
     * Events related to Users
     */
    sealed class User : IBGSdkCoreEvent("user") {

        /**
         * User logged in
         */
        object LoggedIn : User()

        /**
         * User logged out
         */
        object LoggedOut : User()
    }

    /**
     * Events related to caches
     */
    object CacheDumped : IBGSdkCoreEvent("cache_dump")

    /**
     * Event related to networks
     */
    object NetworkActivated : IBGSdkCoreEvent("network")

    /**
     * Repro mode states
     */
    class ReproState(val modesMap: MutableMap<Int, Int>) : IBGSdkCoreEvent("repro_state")

    /**
     * the screen of a cross platform sdk changed.
     */
    class CrossPlatformScreenChanged(val screenName: String, val uiTraceId: Long?) : IBGSdkCoreEvent("cross_platform_state_screen_changed")

    /**
     * when a crossplatform sdk crashed.
     */
    object CrossPlatformCrashed : IBGSdkCoreEvent("cross_platform_crashed")

    /**
     * Signals a change in web view monitoring state. It carries no payload, so listeners read the
     * current state elsewhere.
     */
    object WebViewMonitoringState : IBGSdkCoreEvent("web_view_monitoring_state")

    /**
     * Signals a change in the web views configuration. Like the event above, it carries only the
     * event itself.
     */
    object WebViewsSDKConfigurationChanged : IBGSdkCoreEvent("web_views_configuration_changed")

    /**
     * Uses the runtime class's simple name. Nested events print without their parent, e.g.
     * "BelmetorSdkCoreEvent.SessionStarted". The type string and fields such as response or modesMap
     * are not printed.
     */
    override fun toString(): String {
        return "BelmetorSdkCoreEvent." + this::class.simpleName
    }
}
