/*
 * String type keys for IBGSdkCoreEvent; each is passed to an event's constructor and exposed as
 * its type property.
 */
@file:JvmName("IBGCoreEventBusKt")

package ai.belmetor.library.core.eventbus.coreeventbus

/**
 * All three V3Session events share this key, so type alone doesn't tell them apart.
 */
internal const val TYPE_V3_SESSION = "v3_session"
internal const val TYPE_NETWORK = "network"
internal const val TYPE_CP_CRASH = "cross_platform_crashed"
internal const val TYPE_CP_STATE_SCREEN_CHANGED = "cross_platform_state_screen_changed"
internal const val TYPE_SESSION = "session"
internal const val TYPE_USER = "user"
internal const val TYPE_FOREGROUNDS_STATUS = "foreground_status"
internal const val TYPE_CACHE_DUMP = "cache_dump"
internal const val TYPE_SDK_VERSION = "sdk_version"
internal const val TYPE_APP_TOKEN = "app_token"
internal const val TYPE_OS_VERSION = "os_version"
/**
 * Features.Fetched and Features.Updated share TYPE_FEATURES instead, and FeaturesFetched also
 * carries the response.
 */
internal const val TYPE_FEATURES_FETCHED = "featuresFetched"
internal const val TYPE_FEATURES = "features"
internal const val TYPE_ENCRYPTION_STATE = "encryption_state"
internal const val TYPE_REPRO_STATE = "repro_state"
internal const val TYPE_OVER_AIR_VERSION = "overair_version"
internal const val TYPE_WEB_VIEWS_CONFIGURATION_CHANGES = "web_views_configuration_changed"
internal const val TYPE_WEB_VIEW_MONITORING_STATE = "web_view_monitoring_state"
