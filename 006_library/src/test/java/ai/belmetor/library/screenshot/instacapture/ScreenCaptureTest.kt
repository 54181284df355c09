/*
 * Exercises screenshot capture on a real-pixel Robolectric canvas. A vertical layout of five green
 * views is captured through a screenshot request started on a background thread, and the bitmap is
 * sampled at each view's centre. The first test checks that surface views and dialogs are drawn
 * only when their settings are on, and that views are blacked out by type filter or by the
 * private-views list. The second test routes capture through a service when media projection is on
 * and checks the posted frame. Results come back through a shared AtomicReference that the helpers
 * poll.
 */
package ai.belmetor.library.screenshot.instacapture

import ai.belmetor.library.core.eventbus.ScreenCaptureEventBus
import ai.belmetor.library.model.ScreenshotResponse
import ai.belmetor.library.screenshot.ScreenshotCaptor
import ai.belmetor.library.screenshot.ScreenshotCaptureManager
import ai.belmetor.library.screenshot.ScreenshotCaptureService
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.library.tracking.BelmetorInternalTrackingDelegate
import ai.belmetor.testing.awaitUntil
import ai.belmetor.testing.idleMain
import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.SurfaceView
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.atomic.AtomicReference

/** A surface's pixels are not in its window: it leaves a hole there and shows blue only to a copy of itself. */
class BlueSurface(context: Context) : SurfaceView(context) {
    /**
     * Paints blue only when the canvas is as wide as the view itself, as when the surface is
     * copied alone. Inside a full-window canvas it clears its area to transparent.
     */
    override fun draw(canvas: Canvas) = if (canvas.width == width) canvas.drawColor(Color.BLUE) else canvas.drawColor(0, PorterDuff.Mode.CLEAR)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenCaptureTest {
    private val settings = SettingsManager.getInstance()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Null while a capture is pending, then holds either the captured bitmap or the failure's
     * throwable.
     */
    private val result = AtomicReference<Any>()
    private lateinit var activity: Activity
    private lateinit var views: List<View>

    @Before
    fun start() {
        // Asks Robolectric to render pixel copies in software so captured pixels can be read on
        // the host.
        System.setProperty("robolectric.pixelCopyRenderMode", "software")
        // Starts from window drawing with dialogs on and surfaces off; the tests then flip these
        // one at a time.
        settings.run { isScreenshotByMediaProjectionEnabled = false; shouldCaptureDialog = true; shouldCaptureSurfaceView = false }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 1L shl 30 })
        app.registerActivityLifecycleCallbacks(BelmetorInternalTrackingDelegate.getInstance())
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The order matters to masked() and to the indexes below: text, edit text, image, a view
        // on the private list, then the surface.
        views = listOf(TextView(activity), EditText(activity), ImageView(activity), View(activity).also(settings.privateViews::add), BlueSurface(activity))
        // Each view is 200 by 60 on green, so an untouched centre reads green and a masked one
        // reads black.
        activity.setContentView(LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; views.forEach { addView(it.apply { setBackgroundColor(Color.GREEN) }, 200, 60) } })
        idleMain(100)
    }

    /**
     * Clears the result first so outcome() waits for this capture and not the previous one. The
     * request then starts on a fresh thread, not the main one.
     */
    private fun startCapture() = result.set(null).also {
        val callback = object : ScreenshotCaptor.CapturingCallback {
            override fun onCapturingSuccess(bitmap: Bitmap) = result.set(bitmap)
            override fun onCapturingFailure(throwable: Throwable) = result.set(throwable)
        }
        Thread { ScreenshotRequest.createScreenshotRequest(ScreenshotRequestArgs(0, activity, callback)).start() }.start()
    }

    /**
     * Blocks until the callback has stored something and returns it, either a Bitmap or a
     * Throwable.
     */
    private fun outcome(): Any = awaitUntil(message = "the screenshot") { result.get() != null }.let { result.get() }

    private fun capture() = startCapture().let { outcome() as Bitmap }
    /**
     * Samples the pixel at the view's on-screen centre, shifted right by dx. For example, a 200 by
     * 60 view placed at (0, 100) is sampled at (100 + dx, 130).
     */
    private fun Bitmap.at(view: View, dx: Int = 0) = IntArray(2).also(view::getLocationOnScreen).let { getPixel(it[0] + view.width / 2 + dx, it[1] + view.height / 2) }

    /**
     * One flag per view in creation order, true when that view's centre came out black.
     */
    private fun Bitmap.masked() = views.map { at(it) == Color.BLACK }

    @Test
    fun surfaceViewsAndDialogsAreDrawnOnlyWhenOnAndMaskedByTypeOrPrivacy() {
        // With surface capture off, the surface's cleared hole is left transparent, with alpha 0.
        assertEquals(0, Color.alpha(capture().at(views[4])))
        settings.shouldCaptureSurfaceView = true
        val base = capture()
        assertEquals(Color.BLUE, base.at(views[4]))
        // With type 3 set, the image, the private view and the surface come out black, while both
        // text views stay green.
        ViewsFilterProvider.setTypes(3)
        assertEquals(listOf(false, false, true, true, true), capture().masked())
        // Types 1 to 4 together black out all five views. Calling setTypes() with no arguments
        // empties the filter for the rest of the test.
        ViewsFilterProvider.setTypes(1, 2, 3, 4)
        assertEquals(listOf(true, true, true, true, true), capture().masked())
        ViewsFilterProvider.setTypes()

        val secret = View(activity).also(settings.privateViews::add)
        // A 300 by 300 yellow dialog whose top-left 100 by 100 holds a second private view.
        val dialog = FrameLayout(activity).apply { setBackgroundColor(Color.YELLOW); addView(secret, 100, 100) }
        Dialog(activity).apply { setContentView(dialog, FrameLayout.LayoutParams(300, 300)) }.show()
        idleMain(100)
        // Samples near the bottom-left corner, outside the dialog, where only the window behind it
        // shows.
        fun Bitmap.corner() = getPixel(5, height - 5)
        val shown = capture()
        // With dialogs captured, the private view inside is black and the dialog 100 px right of
        // its centre is yellow. The corner's green channel falls below half its base value, since
        // the window behind the dialog is drawn darker.
        assertEquals(listOf(Color.BLACK, Color.YELLOW, true), listOf(shown.at(secret), shown.at(dialog, 100), Color.green(shown.corner()) < Color.green(base.corner()) / 2))
        settings.shouldCaptureDialog = false
        val hidden = capture()
        // With dialogs off, the capture matches the dialog-free base at the same three points.
        assertEquals(listOf(base.at(secret), base.at(dialog, 100), base.corner()), listOf(hidden.at(secret), hidden.at(dialog, 100), hidden.corner()))
    }

    @Test
    fun theHostsMediaProjectionTakesTheScreenWhenOn() {
        settings.isScreenshotByMediaProjectionEnabled = true
        val permission = Intent("granted")
        // Stores an OK result and a permission intent; the assertion below needs the service to
        // receive that same instance.
        ScreenshotCaptureManager.getInstance().setCaptureResult(Activity.RESULT_OK, permission, false, null)
        startCapture()
        awaitUntil(message = "the capture service") { shadowOf(app).peekNextStartedService() != null }
        val service = shadowOf(app).nextStartedService
        assertSame(permission, service.getParcelableExtra<Intent>("capture_intent"))
        // Posts a 400 by 600 magenta frame on the event bus as the service's answer to request 0.
        ScreenCaptureEventBus.getInstance().post(ScreenshotResponse(0, Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.MAGENTA) }, null))
        val screen = outcome() as Bitmap
        // The frame returns as 320 by 470, not 400 by 600, with magenta at the first view's
        // centre.
        assertEquals(listOf(320, 470, Color.MAGENTA), listOf(screen.width, screen.height, screen.at(views[0])))
        // The type filter is empty here, so only the view on the private list is blacked out.
        assertEquals(listOf(false, false, false, true, false), screen.masked())
        startCapture()
        // Running the captured service intent for real, with no projection granted, fails the
        // pending capture with the message checked next.
        Robolectric.buildService(ScreenshotCaptureService::class.java, service).create().startCommand(0, 1)
        assertEquals("MediaProjection was not granted", (outcome() as Throwable).message)
    }
}
