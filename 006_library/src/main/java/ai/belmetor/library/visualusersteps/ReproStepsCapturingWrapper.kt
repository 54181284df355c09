/*
 * Wraps a lazily created repro-steps captor so that it exists only while repro steps are allowed.
 * That needs both an auth id and the persisted REPRO_STEPS flag. Every recording and cleanup call
 * is queued on the executor. There, createOrResetCaptor creates the captor if capture is allowed
 * or releases it if not, then forwards the call. getCurrentParent and fetch instead read the
 * current captor on the caller's thread and fall back to null or an empty list. The captor field
 * is the state these threads share.
 */
package ai.belmetor.library.visualusersteps

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.interactionstracking.IBGUINode
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.threading.SingleThreadPoolExecutor
import android.graphics.Bitmap
import android.view.View
import java.lang.ref.WeakReference
import java.util.concurrent.Future

private val ReproStepsFeatureAvailable
    get() = InstabugCore.isFeatureAvailablePersistable("REPRO_STEPS")

internal class ReproStepsCapturingWrapper(
    private val originalCaptorCreator: () -> ReproStepsCaptor,
    private val executor: SingleThreadPoolExecutor,
) : ReproStepsCapturingProxy, AbstractReproCapturingProxy() {
    // Volatile because it is written on the executor thread and read directly by getCurrentParent
    // and fetch on caller threads.
    @Volatile
    var captor: ReproStepsCaptor? = null
        private set

    // Both conditions must hold, so a disabled REPRO_STEPS flag denies capture even when the base
    // class has auth ids.
    override val hasAuthIds: Boolean
        get() = super.hasAuthIds && ReproStepsFeatureAvailable

    override fun createAuthCheck() = ReproStepsEnabledCheck

    // Returns a usable captor while capturing is allowed, otherwise releases the existing one
    private fun createOrResetCaptor(capturer: ReproStepsCaptor?): ReproStepsCaptor? = when {
        hasAuthIds -> getOrCreateCaptor(capturer)
        // Example: capture is not allowed and a captor exists, so it is cleaned, reset and
        // dropped, and the caller's step is discarded because null is returned.
        capturer != null -> {
            releaseCaptor()
            null
        }

        else -> null
    }

    // Runs on the caller's thread, not the executor, creating the captor eagerly when allowed or
    // releasing it when not.
    override fun onAuthStateUpdated() {
        if (hasAuthIds) {
            getOrCreateCaptor(captor)
        } else {
            releaseCaptor()
        }
    }

    private fun getOrCreateCaptor(capturer: ReproStepsCaptor?): ReproStepsCaptor =
        capturer ?: originalCaptorCreator().also { captor = it }

    private fun releaseCaptor() {
        if (captor == null) return

        captor?.apply {
            // Captured data is cleared and reset before the reference is dropped.
            clean()
            reset()
        }
        clearCaptor()
    }

    private fun clearCaptor() {
        captor = null
    }

    // Jobs queued here reach the captor through createOrResetCaptor, so each one rechecks whether
    // capture is allowed at the moment it runs.
    override fun executeAsync(job: () -> Unit) = executor.execute(job)

    override fun <T> executeBlocking(job: () -> T): T = executor.submit<T>(job).get()

    override fun setLastView(viewRef: WeakReference<View>?) {
        executeAsync {
            createOrResetCaptor(captor)?.setLastView(viewRef)
        }
    }

    // Errors from the captor are logged and turned into null; with no captor the result is null as
    // well.
    override fun getCurrentParent(): Parent? = runCatching {
        captor?.getCurrentParent()
    }.onFailure {
        BelmetorSDKLogger.e(
            "BELMETOR-Core",
            "Error while calling getCurrentParent",
            it,
        )
    }.getOrDefault(null)

    override fun addVisualUserStep(screenName: String, bitmap: Bitmap?) {
        executeAsync {
            createOrResetCaptor(captor)?.addVisualUserStep(screenName, bitmap)
        }
    }

    override fun addVisualUserStep(
        stepType: String,
        screenName: String?,
        view: String?,
        icon: String?,
        source: Int,
    ) {
        executeAsync {
            createOrResetCaptor(captor)?.addVisualUserStep(stepType, screenName, view, icon, source)
        }
    }

    override fun addVisualUserStep(
        stepType: String,
        screenName: String?,
        finalTarget: IBGUINode,
        touchedView: Future<TouchedView>,
    ) {
        executeAsync {
            createOrResetCaptor(captor)?.addVisualUserStep(stepType, screenName, finalTarget, touchedView)
        }
    }

    override fun logKeyboardEvent(isKeyboardOpen: Boolean) {
        executeAsync {
            createOrResetCaptor(captor)?.logKeyboardEvent(isKeyboardOpen)
        }
    }

    override fun logFocusChange(oldFocus: View?, newFocus: View?) {
        executeAsync {
            createOrResetCaptor(captor)?.logFocusChange(oldFocus, newFocus)
        }
    }

    override fun logInstabugEnabledStep() {
        executeAsync {
            createOrResetCaptor(captor)?.logInstabugEnabledStep()
        }
    }

    override fun logForegroundStep() {
        executeAsync {
            createOrResetCaptor(captor)?.logForegroundStep()
        }
    }

    override fun logBackgroundStep() {
        executeAsync {
            createOrResetCaptor(captor)?.logBackgroundStep()
        }
    }

    override fun removeLastTapStep() {
        executeAsync {
            createOrResetCaptor(captor)?.removeLastTapStep()
        }
    }

    override fun removeScreenshotId(screenshotUri: String) {
        executeAsync {
            createOrResetCaptor(captor)?.removeScreenshotId(screenshotUri)
        }
    }

    override fun fetch(): ArrayList<VisualUserStep> = runCatching {
        captor?.fetch() ?: arrayListOf()
    }.onFailure {
        BelmetorSDKLogger.e(
            "BELMETOR-Core",
            "Error while fetching VisualUserSteps",
            it,
        )
    }.getOrElse { arrayListOf() }

    // When capture is not allowed, the release path has already cleaned and reset the captor, and
    // the forwarded call is skipped.
    override fun clean() {
        executeAsync {
            createOrResetCaptor(captor)?.clean()
        }
    }

    override fun reset() {
        executeAsync {
            createOrResetCaptor(captor)?.reset()
        }
    }

    override fun duplicateCurrentParent() {
        executeAsync {
            // Logs the feature-disabled hint whenever the chain yields null, for example when
            // capture is not allowed.
            createOrResetCaptor(captor)?.duplicateCurrentParent()
                ?: BelmetorSDKLogger.d(
                    "BELMETOR-Core",
                    "Manual Screenshot wasn't captured as the repro_steps feature seems to be disabled for your Belmetor company account. Please contact support for more information.",
                )
        }
    }
}
