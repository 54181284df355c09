package ai.belmetor.library.core.eventbus

/** Handles activity lifecycle events; each does nothing unless overridden. */
internal interface DefaultActivityLifeCycleEventHandler {
    fun handleActivityCreated() {}

    fun handleActivityStarted() {}

    fun handleActivityResumed() {}

    fun handleActivityPaused() {}

    fun handleActivityStopped() {}

    fun handleActivityDestroyed() {}
}
