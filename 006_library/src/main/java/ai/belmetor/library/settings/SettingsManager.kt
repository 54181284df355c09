package ai.belmetor.library.settings

import ai.belmetor.library.Belmetor
import ai.belmetor.library.BelmetorCustomTextPlaceHolder
import ai.belmetor.library.ReproConfigurations
import ai.belmetor.library.model.FeaturesCache
import ai.belmetor.library.percentagefeatures.PercentageFeature
import android.view.View
import java.util.Collections
import java.util.WeakHashMap

/** The legacy core's settings: the app token given at build and the values kept across launches. */
class SettingsManager private constructor() {
    private val store: SettingsStore?
        get() = SettingsStore.getInstance()

    /** The app token the host gave at build. */
    @Volatile
    var appToken: String? = null

    /** The host's texts in place of the SDK's; null when it gave none. */
    @Volatile
    var customPlaceHolders: BelmetorCustomTextPlaceHolder? = null

    /** The host's primary color; -1 when it set none. */
    @Volatile
    var primaryColor: Int = -1

    /** The host's views kept out of user steps and repro steps (and masked in screenshots); held weakly. */
    val privateViews: MutableSet<View?> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

    /** Window screenshots (capture types 0 and 1) go through the host's MediaProjection instead of PixelCopy. */
    @Volatile
    var isScreenshotByMediaProjectionEnabled: Boolean = false

    /** Screenshots include the activity's dialogs and popups. */
    @Volatile
    var shouldCaptureDialog: Boolean = true

    /** Screenshots include the first SurfaceView's content. */
    @Volatile
    @get:JvmName("shouldCaptureSurfaceView")
    var shouldCaptureSurfaceView: Boolean = false

    /** A screen recording holds the MediaProjection; screenshots stop it first. */
    @Volatile
    var isScreenCurrentlyRecorded: Boolean = false

    /** The SDK is busy in the foreground (e.g. taking a report's first screenshot). */
    @Volatile
    var isProcessingForeground: Boolean = false

    /** The host's platform id from its manifest: 2 Android (the default), 4 React Native, … */
    fun getCurrentPlatform(): Int =
        Belmetor.getApplicationContext()?.let { ManifestConfig.getInstance(it).getPlatform(2) } ?: 2

    /** The host's repro modes per issue type; null while the host set none. */
    @Volatile
    var reproConfigurations: ReproConfigurations? = null

    /** The app token of the previous start. */
    var savedAppToken: String?
        get() = store?.getString(KEY_APP_TOKEN)
        set(value) {
            store?.putString(KEY_APP_TOKEN, value)
        }

    /** The SDK version stored by an earlier start, until [currentSDKVersion] replaces it. */
    val lastSDKVersion: String?
        get() = store?.getString(KEY_SDK_VERSION)

    var currentSDKVersion: String?
        get() = lastSDKVersion
        set(value) {
            store?.putString(KEY_SDK_VERSION, value)
        }

    /** The OS version of the previous start; null on the first. */
    var lastOsVersion: Int?
        get() = store?.takeIf { it.contains(KEY_OS_VERSION) }?.getInt(KEY_OS_VERSION, 0)
        set(value) {
            value?.let { store?.putInt(KEY_OS_VERSION, it) }
        }

    /** 1 while report files use the old encryption, 2 once migrated. */
    var encryptorVersion: Int
        get() = store?.getInt(KEY_ENCRYPTOR_VERSION, 1) ?: 1
        set(value) {
            store?.putInt(KEY_ENCRYPTOR_VERSION, value)
        }

    /** What the last features response left (ttl, active flag, SDK version, ETag); null before the first. */
    var featuresCache: FeaturesCache?
        get() = store?.getString(KEY_FEATURES_CACHE)?.let { FeaturesCache.fromJson(it) }
        set(value) {
            store?.putString(KEY_FEATURES_CACHE, value?.toJson())
        }

    /** When the backend first saw this app (as the first_seen response gave it); -1 until fetched. */
    var firstSeen: Long
        get() = store?.getLong(KEY_FIRST_SEEN, -1L) ?: -1L
        set(value) {
            store?.putLong(KEY_FIRST_SEEN, value)
        }

    /** The app version whose first-seen time is stored; null while none is. */
    var lastAppVersion: String?
        get() = store?.getString(KEY_LAST_APP_VERSION)
        set(value) {
            store?.putString(KEY_LAST_APP_VERSION, value)
        }

    fun isFeatureEnabled(key: String, defaultValue: Boolean): Boolean =
        store?.getBoolean(key, defaultValue) ?: defaultValue

    fun setFeatureEnabled(key: String, isEnabled: Boolean) {
        store?.putBoolean(key, isEnabled)
    }

    fun getPercentageFeature(key: String): PercentageFeature =
        PercentageFeature().apply { fromJson(store?.getString(key + PERCENTAGE_SUFFIX)) }

    fun savePercentageFeature(key: String, feature: PercentageFeature) {
        store?.putString(key + PERCENTAGE_SUFFIX, feature.toJson())
    }

    /** The device's performance class (0 low, 1 average, 2 high; -1 undefined), as classified. */
    fun setDevicePerformanceClass(performanceClass: Int) {
        store?.putInt(KEY_DEVICE_PERFORMANCE_CLASS, performanceClass)
    }

    /** Keeps the push notification token the host gave (see [getPushNotificationToken]); a changed one is marked unsent. */
    fun setPushNotificationToken(token: String?) {
        if (token != getPushNotificationToken()) isPushNotificationTokenSent = false
        store?.putString(KEY_PUSH_TOKEN, token)
    }

    var isPushNotificationTokenSent: Boolean
        get() = store?.getBoolean(KEY_PUSH_TOKEN_SENT, false) ?: false
        set(value) {
            store?.putBoolean(KEY_PUSH_TOKEN_SENT, value)
        }

    /** True when the previous session ended in a crash. */
    fun isCrashedSession(): Boolean = store?.getBoolean(KEY_CRASHED_SESSION, false) ?: false

    companion object {
        private const val KEY_APP_TOKEN = "ib_app_token"
        private const val KEY_SDK_VERSION = "ib_sdk_version"
        private const val KEY_OS_VERSION = "ib_os_version"
        private const val KEY_ENCRYPTOR_VERSION = "ib_encryptor_version"
        private const val KEY_CRASHED_SESSION = "ib_crashed_session"
        internal const val PERCENTAGE_SUFFIX = "_percentage"
        private const val KEY_FEATURES_CACHE = "ib_features_cache"
        private const val KEY_FIRST_SEEN = "ib_first_seen"
        private const val KEY_LAST_APP_VERSION = "ib_last_app_version"
        private const val KEY_DEVICE_PERFORMANCE_CLASS = "ib_device_performance_class"
        private const val KEY_PUSH_TOKEN = "ib_push_notification_token"
        private const val KEY_PUSH_TOKEN_SENT = "ib_push_notification_token_sent"

        private val instance = SettingsManager()

        @JvmStatic
        fun getInstance(): SettingsManager = instance

        @JvmStatic
        fun getPushNotificationToken(): String? = instance.store?.getString(KEY_PUSH_TOKEN)
    }
}
