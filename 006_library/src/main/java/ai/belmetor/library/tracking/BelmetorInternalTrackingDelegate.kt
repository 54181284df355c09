/*
 * Process-wide singleton that, after init, receives every activity lifecycle callback of the host.
 * Each callback updates the screens tree, fragment callbacks, the window callback, keyboard
 * listeners and screen-transition listeners. It then ends in onActivityEvent, which records a user
 * step and posts the event on the lifecycle bus. init also turns app foreground and background
 * events into repro steps. The onFragment* methods record fragment user steps when called and
 * change no tree state.
 */
package ai.belmetor.library.tracking

import ai.belmetor.library.BelmetorFeature
import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.core.eventbus.AppStateEvent
import ai.belmetor.library.core.eventbus.AppStateEventBus
import ai.belmetor.library.core.eventbus.CurrentActivityLifeCycleEventBus
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.sessionV3.ratingDialogDetection.ScreenTransitionListener
import ai.belmetor.library.util.KeyboardEventListener
import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.MotionEvent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's tracking of the host's activities: the screens tree and the current screen, activity and
 * fragment user steps, the window callback that feeds touch tracking, the keyboard and
 * foreground/background repro steps, and the screen transitions its listeners are told of.
 */
internal class BelmetorInternalTrackingDelegate private constructor() : Application.ActivityLifecycleCallbacks {
    /** The activities, each with its fragments and compose screens. */
    val screensRoot: ParentNode = NodeChildrenHolder()

    /**
     * Builds the activity nodes of screensRoot from the create, resume, pause and destroy
     * callbacks.
     */
    private val screenTracker = ActivityScreenTracker(screensRoot)
    private val activitiesMetaData: ActivityMetaDataStore = ActivityMetaDataRegistry()
    private val fragmentTracker = FragmentLifecycleTracker()
    /**
     * Keyed by System.identityHashCode so each activity instance gets its own listener, whatever
     * equals or hashCode it overrides.
     */
    private val keyboardListeners = HashMap<Int, KeyboardEventListener>()
    /**
     * Copy-on-write, so listeners can register or unregister while a callback is iterating them.
     */
    private val screenTransitionListeners = CopyOnWriteArrayList<ScreenTransitionListener>()
    /**
     * Held weakly so the current activity is not kept alive.
     */
    private var currentActivity: WeakReference<Activity>? = null
    private var application: Application? = null


    /** Starts tracking [application]'s activities; later calls do nothing. */
    @Synchronized
    fun init(application: Application) {
        // Makes init idempotent; a later call, even with another Application, neither registers
        // the callbacks nor subscribes to the bus a second time.
        if (this.application != null) return
        this.application = application
        application.registerActivityLifecycleCallbacks(this)
        AppStateEventBus.subscribe { event ->
            when (event) {
                is AppStateEvent.ForegroundAppStateEvent -> CoreServiceLocator.getReproStepsProxy().logForegroundStep()
                is AppStateEvent.BackgroundAppStateEvent -> CoreServiceLocator.getReproStepsProxy().logBackgroundStep()
            }
        }
    }

    /** The resumed activity, kept until it is destroyed or another one resumes. */
    fun getCurrentActivity(): Activity? = currentActivity?.get()

    /** The full name of the most recently activated visible screen, or "NA". */
    fun getCurrentScreenName(): String = ActiveNodeFinder.getScreenName(screensRoot)

    /** Where a Compose integration reports its screens. */
    val composeLifeCycleMonitor: ComposeLifeCycleMonitor by lazy {
        // Built on first access, so the repro steps proxy is fetched only then.
        IBGComposeLifeCycleMonitor(screensRoot, CoreServiceLocator.getReproStepsProxy())
    }

    fun registerScreenTransitionListener(listener: ScreenTransitionListener) {
        // addIfAbsent keeps a listener from being notified twice per event.
        screenTransitionListeners.addIfAbsent(listener)
    }

    fun unregisterScreenTransitionListener(listener: ScreenTransitionListener) {
        screenTransitionListeners.remove(listener)
    }

    fun trackTouchEvent(event: MotionEvent) {
        UserStepsTouchTracker.getInstance().trackEvent(event)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // The activity is registered before its CREATED step is recorded and unregistered only
        // after its DESTROYED step.
        activitiesMetaData.register(activity)
        screenTracker.onActivityCreated(activity, savedInstanceState)
        (activity as? FragmentActivity)?.supportFragmentManager?.registerFragmentLifecycleCallbacks(fragmentTracker, true)
        // Installed at creation and again at every resume.
        WindowCallbackInstaller.install(activity)
        onActivityEvent(activity, ActivityLifeCycleEvent.CREATED)
    }

    override fun onActivityStarted(activity: Activity) {
        screenTransitionListeners.forEach { it.onActivityStarted(activity) }
        onActivityEvent(activity, ActivityLifeCycleEvent.STARTED)
    }

    override fun onActivityResumed(activity: Activity) {
        // Each resume replaces the previous current activity.
        currentActivity = WeakReference(activity)
        screenTracker.onActivityResumed(activity)
        WindowCallbackInstaller.install(activity)
        // getOrPut reuses the listener if a resume arrives with no pause in between, instead of
        // adding a second one.
        keyboardListeners.getOrPut(System.identityHashCode(activity)) {
            KeyboardEventListener(activity) { CoreServiceLocator.getReproStepsProxy().logKeyboardEvent(it) }
        }
        // This visual step depends on ReproFeatures.isSdkEnabled, not on the user-steps feature
        // that onActivityEvent checks.
        if (ReproFeatures.isSdkEnabled()) {
            CoreServiceLocator.getReproStepsProxy()
                .addVisualUserStep("ACTIVITY_RESUMED", activity.javaClass.simpleName, activity.javaClass.name, null)
        }
        screenTransitionListeners.forEach { it.onScreenStarted(activity.javaClass.simpleName) }
        onActivityEvent(activity, ActivityLifeCycleEvent.RESUMED)
    }

    override fun onActivityPaused(activity: Activity) {
        screenTracker.onActivityPaused(activity)
        // Removed and unregistered on pause, so a listener lives only while its activity is
        // resumed.
        keyboardListeners.remove(System.identityHashCode(activity))?.unregisterKeyboardListener()
        screenTransitionListeners.forEach { it.onScreenEnded(activity.javaClass.simpleName) }
        onActivityEvent(activity, ActivityLifeCycleEvent.PAUSED)
    }

    /**
     * Only a user step and a bus event; no tracker sees stops.
     */
    override fun onActivityStopped(activity: Activity) = onActivityEvent(activity, ActivityLifeCycleEvent.STOPPED)

    /**
     * Saving instance state is not tracked.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) {
        screenTracker.onActivityDestroyed(activity)
        (activity as? FragmentActivity)?.supportFragmentManager?.unregisterFragmentLifecycleCallbacks(fragmentTracker)
        WindowCallbackInstaller.uninstall(activity)
        onActivityEvent(activity, ActivityLifeCycleEvent.DESTROYED)
        activitiesMetaData.unregister(activity)
        // Compared by identity, so destroying an activity that is not current leaves the current
        // one in place.
        if (currentActivity?.get() === activity) currentActivity = null
    }

    fun onFragmentAttached(fragment: Fragment) = onFragmentEvent(fragment, "FRAGMENT_ATTACHED")

    fun onFragmentViewCreated(fragment: Fragment) = onFragmentEvent(fragment, "FRAGMENT_VIEW_CREATED")

    fun onFragmentStarted(fragment: Fragment) = onFragmentEvent(fragment, "FRAGMENT_STARTED")

    fun onFragmentResumed(fragment: Fragment) = onFragmentEvent(fragment, "FRAGMENT_RESUMED")

    fun onFragmentPaused(fragment: Fragment) = onFragmentEvent(fragment, "FRAGMENT_PAUSED")

    fun onFragmentStopped(fragment: Fragment) = onFragmentEvent(fragment, "FRAGMENT_STOPPED")

    fun onFragmentDetached(fragment: Fragment) = onFragmentEvent(fragment, "FRAGMENT_DETACHED")

    private val isTrackingUserSteps: Boolean
        get() = InstabugCore.isFeatureEnabled(BelmetorFeature.TRACK_USER_STEPS)

    /** A user step "ACTIVITY_<event>" and the event on [CurrentActivityLifeCycleEventBus]. */
    private fun onActivityEvent(activity: Activity, event: ActivityLifeCycleEvent) {
        // The step is recorded only when TRACK_USER_STEPS is enabled, while the bus post always
        // happens. For example, RESUMED gives the step "ACTIVITY_RESUMED".
        if (isTrackingUserSteps) {
            UserStepsRecorder.getInstance().captureActivityStep(activitiesMetaData.getActivityName(activity), "ACTIVITY_$event")
        }
        CurrentActivityLifeCycleEventBus.post(event)
    }

    private fun onFragmentEvent(fragment: Fragment, event: String) {
        // The activity name is empty when the fragment has no activity.
        if (!isTrackingUserSteps) return
        UserStepsRecorder.getInstance()
            .captureFragmentStep(fragment.javaClass.name, fragment.activity?.javaClass?.name.orEmpty(), event)
    }

    companion object {
        /**
         * Created on the first getInstance call by Kotlin's synchronized lazy.
         */
        private val singleton by lazy { BelmetorInternalTrackingDelegate() }

        @JvmStatic
        fun getInstance(): BelmetorInternalTrackingDelegate = singleton
    }
}
