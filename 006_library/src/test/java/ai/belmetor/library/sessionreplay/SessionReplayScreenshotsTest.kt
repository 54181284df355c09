/*
 * Runs replay on a 480×800 dp xhdpi screen with capturing mode 1 and quality 2, and checks the
 * written screenshots. It expects a navigation frame on first show, one interaction frame after
 * the taps, and another frame for a new Activity. The first frame must be 480×800 pixels, black
 * over the private view and gray with equal channels over the green view.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.Belmetor
import ai.belmetor.library.sessionV3.manager.V3SessionManager
import ai.belmetor.library.sessionreplay.di.SessionReplayServiceLocator
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import ai.belmetor.testing.idleMain
import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = LegacyProcess::class, qualifiers = "w480dp-h800dp-xhdpi")
class SessionReplayScreenshotsTest {
    @OptIn(ExperimentalVideoLikeReplay::class)
    @Test
    fun navigationAndInteractionScreenshotsAreMaskedDownscaledGrayedAndWrittenAsWebp() {
        val app = RuntimeEnvironment.getApplication()
        SessionReplay.setCapturingMode(1)
        SessionReplay.setScreenshotQuality(2)
        BackendStandIn.setLegacyFeatures("""{"session_replay":{"enabled":true}}""")
        Belmetor.build(app, TOKEN, SECRET)
        awaitUntil(message = "replay on") { SessionReplayServiceLocator.replayConfigurationsProvider.isSrEnabled }
        val controller = Robolectric.buildActivity(Activity::class.java).create()
        val activity = controller.get()
        // Because the red view is registered as private, its area must appear black.
        val card = View(activity).apply { setBackgroundColor(Color.RED) }.also(SettingsManager.getInstance().privateViews::add)
        val swatch = View(activity).apply { setBackgroundColor(Color.GREEN) }
        val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE); addView(card, 400, 400); addView(swatch, 400, 1000) }
        // The first click sets the background to black and every later click sets it to white,
        // because the tag is set after the first click.
        swatch.setOnClickListener { root.setBackgroundColor(if (it.tag == null) Color.BLACK else Color.WHITE); it.tag = 1 }
        activity.setContentView(root)
        controller.start().resume().visible()
        val dir = File(app.filesDir, "belmetor-library/session-replay/${V3SessionManager.currentSession()!!.id}")
        fun lines() = File(dir, "logs.txt").takeIf { it.exists() }?.readLines().orEmpty().map(::JSONObject).filter { it["log_type"] == "SCREENSHOT" }
        // Waits until the named file has bytes before decoding it.
        fun shot(n: Int) = File(dir, "screenshots/" + lines()[n]["screenshot_identifier"]).let { f ->
            awaitUntil(message = "screenshot $n") { f.length() > 0 }
            f.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size)!! }
        }
        // The 960×1600 pixel window becomes 480×800 in the frame, so window coordinates are
        // halved. The swatch spans window y 400 to 1400, so its centre at y 900 maps to frame y
        // 450.
        fun View.center() = IntArray(2).also(::getLocationInWindow).let { (x, y) -> (x + width / 2) / 2 to (y + height / 2) / 2 }
        fun tapSwatch() {
            val down = SystemClock.uptimeMillis()
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                // The tap lands at x 10 on the swatch's row, with the frame y doubled back to
                // window pixels. The 1,200 ms wait that follows spaces the taps apart.
                activity.window.callback.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 10f, swatch.center().second * 2f, 0))
                idleMain(16)
            }
            val end = System.currentTimeMillis() + 1200
            awaitUntil { System.currentTimeMillis() > end }
        }

        awaitUntil(message = "the navigation screenshot") { lines().isNotEmpty() }
        assertEquals(listOf("Activity", "android.app.Activity"), listOf("screen_name", "screen_long_name").map(lines().single()::get))
        val first = shot(0)
        val (cx, cy) = card.center()
        val (sx, sy) = swatch.center()
        val gray = first.getPixel(sx, sy)
        assertEquals(listOf(480, 800, Color.BLACK, true, true), listOf(first.width, first.height, first.getPixel(cx, cy),
            Color.red(gray) == Color.green(gray) && Color.green(gray) == Color.blue(gray), Color.green(gray) in 100..220))

        tapSwatch()
        tapSwatch()
        awaitUntil(message = "the first interaction screenshot") { lines().size == 2 }
        // At x width−40 the frame shows the root background beside the 200-pixel-wide views. It is
        // white in the first frame (green 255, so 255/128 = 1) and black in the interaction frame,
        // which is the state left by the first tap.
        assertEquals(listOf(1, 0), listOf(first, shot(1)).map { Color.green(it.getPixel(first.width - 40, sy)) / 128 })
        // A second Activity adds a third frame of the same width.
        Robolectric.buildActivity(Activity::class.java).setup()
        awaitUntil(message = "the next screen's screenshot") { lines().size == 3 }
        assertEquals(480, shot(2).width)
    }
}
