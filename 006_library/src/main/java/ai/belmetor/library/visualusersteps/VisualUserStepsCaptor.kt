package ai.belmetor.library.visualusersteps

import ai.belmetor.library.SpansCacheDirectory
import ai.belmetor.library.interactionstracking.IBGUINode
import ai.belmetor.library.sessionreplay.di.SessionReplayServiceLocator
import ai.belmetor.library.sessionreplay.model.ScreenshotLog
import ai.belmetor.library.tracking.BelmetorInternalTrackingDelegate
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.TimeUtils
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import ai.belmetor.library.util.threading.PoolProvider
import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import java.io.File
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.UUID
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * Keeps the repro steps: one [Parent] per screen the user saw (opened by a "..._RESUMED" step, a
 * given screenshot or a manual screenshot), with its screenshot saved under the current span's
 * folder, and the steps taken on it. Keeps the last [MAX_PARENTS] screens.
 */
internal class VisualUserStepsCaptor(
    private val screenshotCapturer: ScreenshotCapturer?,
    private val screenshotsDirectory: SpansCacheDirectory,
) : ReproStepsCaptor {
    private val parents = LinkedList<Parent>()
    private var lastView: WeakReference<View>? = null
    private var isKeyboardOpen = false

    @Synchronized
    override fun setLastView(viewRef: WeakReference<View>?) {
        lastView = viewRef
    }

    @Synchronized
    override fun getCurrentParent(): Parent? = parents.peekLast()

    @Synchronized
    override fun addVisualUserStep(screenName: String, bitmap: Bitmap?) {
        val parent = openParent(screenName, capture = bitmap == null)
        bitmap?.let { saveScreenshot(parent, it) }
    }

    @Synchronized
    override fun addVisualUserStep(stepType: String, screenName: String?, view: String?, icon: String?, source: Int) {
        if (stepType.endsWith("_RESUMED")) openParent(screenName)
        addStep(stepType, screenName, view, icon, source)
    }

    /** Waits up to a second for the touched view's label; a view without one is named by its class. */
    override fun addVisualUserStep(stepType: String, screenName: String?, finalTarget: IBGUINode, touchedView: Future<TouchedView>) {
        val label = runCatching { touchedView.get(1, TimeUnit.SECONDS).label }.getOrNull()
            ?: runCatching { finalTarget.componentClassName }.getOrNull()
        synchronized(this) { addStep(stepType, screenName, label, null, 1) }
    }

    @Synchronized
    override fun logKeyboardEvent(isKeyboardOpen: Boolean) {
        if (this.isKeyboardOpen == isKeyboardOpen) return
        this.isKeyboardOpen = isKeyboardOpen
        val type = if (isKeyboardOpen) STEP_KEYBOARD_OPENED else STEP_KEYBOARD_CLOSED
        addStep(type, null, lastView?.get()?.let(::fieldName), null, 1)
    }

    @Synchronized
    override fun logFocusChange(oldFocus: View?, newFocus: View?) {
        newFocus?.let { addStep(STEP_FOCUS_CHANGED, null, fieldName(it), null, 1) }
    }

    @Synchronized
    override fun logInstabugEnabledStep() = addStep(STEP_SDK_ENABLED, null, null, null, 1)

    @Synchronized
    override fun logForegroundStep() = addStep(STEP_APPLICATION_FOREGROUND, null, null, null, 1)

    @Synchronized
    override fun logBackgroundStep() = addStep(STEP_APPLICATION_BACKGROUND, null, null, null, 1)

    @Synchronized
    override fun removeScreenshotId(screenshotUri: String) {
        parents.filter { it.screenshotId == screenshotUri }.forEach { it.screenshotId = null }
    }

    @Synchronized
    override fun removeLastTapStep() {
        parents.peekLast()?.steps?.let { steps ->
            steps.indexOfLast { it.stepType == STEP_TAP }.takeIf { it >= 0 }?.let(steps::removeAt)
        }
    }

    @Synchronized
    override fun fetch(): ArrayList<VisualUserStep> =
        parents.flatMapTo(ArrayList()) { listOf(it.asStep()) + it.steps }

    @Synchronized
    override fun clean() {
        parents.clear()
    }

    @Synchronized
    override fun reset() {
        lastView = null
        isKeyboardOpen = false
    }

    @Synchronized
    override fun duplicateCurrentParent() {
        val current = parents.peekLast()
            ?: return BelmetorSDKLogger.d(TAG, "Manual Screenshot wasn't captured as no screen was tracked yet")
        openParent(current.screenName, source = SR_MANUAL)
    }

    private fun addStep(stepType: String, screenName: String?, view: String?, icon: String?, source: Int) {
        val parent = parents.peekLast() ?: openParent(screenName, capture = screenName != null)
        parent.steps.add(
            VisualUserStep(stepType, screenName ?: parent.screenName, parent.id, view, icon, TimeUtils.currentTimeMillis(), null, source),
        )
    }

    private fun openParent(screenName: String?, capture: Boolean = true, source: Int = SR_NAVIGATION): Parent {
        val parent = Parent(UUID.randomUUID().toString(), screenName, TimeUtils.currentTimeMillis())
        parents.add(parent)
        if (parents.size > MAX_PARENTS) parents.removeFirst()
        if (capture) captureScreenshot(parent, source)
        return parent
    }

    private fun captureScreenshot(parent: Parent, source: Int) {
        val capturer = screenshotCapturer ?: return
        ReproStepsScreenshotEventBus.post(ReproStepsScreenshotEventBus.SCREENSHOT_CAPTURING_STARTED)
        // A screen is laid out only after it resumes: its navigation capture is posted to its decor view, which runs it once laid out.
        val screen = BelmetorInternalTrackingDelegate.getInstance().getCurrentActivity()?.takeIf { source == SR_NAVIGATION }
        fun postWhenLaidOut(task: Runnable) =
            if (screen == null) PoolProvider.postIOTask(task) else PoolProvider.postMainThreadTask { screen.window.decorView.post { PoolProvider.postIOTask(task) } }
        // The capture waits for the main thread, so it runs on the IO pool rather than on this captor's lane.
        postWhenLaidOut {
            capturer.capture { bitmap ->
                PoolProvider.postIOTask {
                    bitmap?.let { saveScreenshot(parent, it) }
                    bitmap?.let { sendToSessionReplay(it, source) }
                    ReproStepsScreenshotEventBus.post(ReproStepsScreenshotEventBus.SCREENSHOT_CAPTURING_FINISHED)
                }
            }
        }
    }

    /** Writes the screenshot as "<parent id>.jpg" in the current span's folder, off the caller's thread. */
    private fun saveScreenshot(parent: Parent, bitmap: Bitmap) {
        PoolProvider.postIOTask {
            runCatching {
                val directory = screenshotsDirectory.getCurrentSpanDirectory() ?: return@runCatching
                val file = File(directory, "${parent.id}.jpg")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                parent.screenshotId = file.name
            }.runOrLogAndReport("Couldn't save repro screenshot")
        }
    }

    /** Hands the screen's screenshot to session replay's navigation capture (its mode 0 strategy). */
    private fun sendToSessionReplay(bitmap: Bitmap, source: Int) {
        val activity = BelmetorInternalTrackingDelegate.getInstance().getCurrentActivity() ?: return
        ScreenshotLog.Builder.fromActivity(activity).setBitmap(bitmap).setSource(source).build()
            ?.let(SessionReplayServiceLocator.getCaptureStrategy()::sendLog)
    }

    /** An input field is named by its hint, else its resource name; never by what was typed. */
    private fun fieldName(view: View): String? =
        (view as? EditText)?.hint?.toString()?.takeIf { it.isNotBlank() }
            ?: view.id.takeIf { it != View.NO_ID }?.let { runCatching { view.resources.getResourceEntryName(it) }.getOrNull() }

    companion object {
        private const val TAG = "BELMETOR-Core"
        private const val MAX_PARENTS = 20

        // Session replay screenshot sources: manual and navigation.
        private const val SR_MANUAL = 0
        private const val SR_NAVIGATION = 1

        const val STEP_TAP = "TAP"
        const val STEP_KEYBOARD_OPENED = "KEYBOARD_OPENED"
        const val STEP_KEYBOARD_CLOSED = "KEYBOARD_CLOSED"
        const val STEP_FOCUS_CHANGED = "FOCUS_CHANGED"
        const val STEP_SDK_ENABLED = "SDK_ENABLED"
        const val STEP_APPLICATION_FOREGROUND = "APPLICATION_FOREGROUND"
        const val STEP_APPLICATION_BACKGROUND = "APPLICATION_BACKGROUND"
    }
}
