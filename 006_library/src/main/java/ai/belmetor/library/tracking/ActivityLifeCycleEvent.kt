package ai.belmetor.library.tracking

/** An activity lifecycle callback, posted on CurrentActivityLifeCycleEventBus. */
enum class ActivityLifeCycleEvent {
    CREATED,
    STARTED,
    RESUMED,
    PAUSED,
    STOPPED,
    DESTROYED,
}
