/*
 * Feeds hand-built MotionEvent sequences into a real activity window. It checks which gestures the
 * SDK recognises and on which view: a short tap and a long press on the button, a vertical drag in
 * the scroll view, a horizontal drag on the seek bar, and a two-finger pinch. The helpers share
 * the window and downTime fields, so window must be set first, and each gesture starts by
 * resetting downTime. The test compares both the user-step messages and the repro steps.
 */
package ai.belmetor.library.tracking

import ai.belmetor.library.Belmetor
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.authoriseReproSteps
import ai.belmetor.testing.idleMain
import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The button is 100 px tall and the seek bar 60 px. The 200 px scroll view holds two 300 px text
 * rows, so it has 600 px of content to scroll.
 */
class CheckoutActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The id button1 is what appears as "(button1)" in the expected step label, and "Pay"
            // is what appears as its text.
            addView(Button(context).apply { id = android.R.id.button1; text = "Pay" }, MATCH_PARENT, 100)
            addView(SeekBar(context), MATCH_PARENT, 60)
            addView(ScrollView(context).apply {
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    repeat(2) { addView(TextView(context).apply { text = "item $it" }, MATCH_PARENT, 300) }
                })
            }, MATCH_PARENT, 200)
        })
    }
}

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class TouchTrackingTest {
    /**
     * The test assigns this after the activity is built; send() would throw if called before that.
     */
    private lateinit var window: Window
    /**
     * Every event of one gesture carries this same down time. drag() and the pinch reset it at
     * each ACTION_DOWN.
     */
    private var downTime = 0L

    private fun send(action: Int, vararg points: Pair<Float, Float>) {
        // Each point gets one finger pointer, with ids 0, 1… in order, so a pointer's index equals
        // its id.
        val props = Array(points.size) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(points.size) { i -> MotionEvent.PointerCoords().apply { x = points[i].first; y = points[i].second; pressure = 1f; size = 1f } }
        // The trailing arguments are metaState 0, buttonState 0, x/y precision 1, deviceId 0,
        // edgeFlags 0, source 0 and flags 0.
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, points.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        // The event goes through the window's callback, the same path the activity's touch events
        // take.
        window.callback.dispatchTouchEvent(event)
        idleMain(16)
    }

    private fun View.center(): Pair<Float, Float> {
        // The position is taken in screen coordinates and used unchanged as event coordinates.
        val at = IntArray(2).also(::getLocationOnScreen)
        return (at[0] + width / 2f) to (at[1] + height / 2f)
    }

    /**
     * Sends a down, five evenly spaced moves and an up. For example, dy −150 moves the pointer by
     * −30 each step, reaching −150 at the up. With zero offsets and no hold, the sequence is a
     * plain tap.
     */
    private fun drag(from: Pair<Float, Float>, dx: Float, dy: Float, holdMs: Long = 0) {
        downTime = SystemClock.uptimeMillis()
        send(MotionEvent.ACTION_DOWN, from)
        // A non-zero hold leaves the pointer down before any movement.
        idleMain(holdMs)
        for (i in 1..5) send(MotionEvent.ACTION_MOVE, (from.first + dx * i / 5) to (from.second + dy * i / 5))
        send(MotionEvent.ACTION_UP, (from.first + dx) to (from.second + dy))
        // Gives delayed main-thread work 500 ms to run before the next gesture begins.
        idleMain(500)
    }

    @Test
    fun tapsLongPressesScrollsSwipesAndPinchesAreLoggedAsUserStepsOnTheTouchedView() {
        Belmetor.build(RuntimeEnvironment.getApplication(), TOKEN, SECRET)
        authoriseReproSteps()
        val activity = Robolectric.buildActivity(CheckoutActivity::class.java).setup().get()
        window = activity.window
        idleMain(100)
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout
        val (button, seek, scroll) = Triple(root.getChildAt(0), root.getChildAt(1), root.getChildAt(2))

        drag(button.center(), 0f, 0f)
        // The same motionless touch held for 1000 ms is expected as a long press rather than a
        // tap.
        drag(button.center(), 0f, 0f, holdMs = 1_000)
        // A negative dy drags upward inside the scroll view.
        drag(scroll.center(), 0f, -150f)
        drag(seek.center(), 120f, 0f)
        val y = button.center().second
        // This puts pointer index 1 into the action, so the POINTER_DOWN and POINTER_UP events
        // below refer to the second finger.
        val secondFinger = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        downTime = SystemClock.uptimeMillis()
        // Pinch trace: the fingers start at x 30 and x 290 on the button's centre line. They move
        // 20 px toward each other five times, ending at 130 and 190, so the gap shrinks from 260
        // to 60.
        send(MotionEvent.ACTION_DOWN, 30f to y)
        send(MotionEvent.ACTION_POINTER_DOWN or secondFinger, 30f to y, 290f to y)
        for (i in 1..5) send(MotionEvent.ACTION_MOVE, (30f + 20 * i) to y, (290f - 20 * i) to y)
        send(MotionEvent.ACTION_POINTER_UP or secondFinger, 130f to y, 190f to y)
        send(MotionEvent.ACTION_UP, 130f to y)

        val screen = CheckoutActivity::class.java.name
        // The label has the form: class name, quoted text, then the id name in parentheses.
        val pay = "android.widget.Button \"Pay\" (button1)"
        assertEquals(
            listOf("Tap on $pay", "Long press on $pay", "Scroll on android.widget.ScrollView", "Swipe on android.widget.SeekBar", "Pinch on $pay").map { "$it in $screen" },
            CoreServiceLocator.getUserStepsStore().getUserSteps().filter { !it.type!!.startsWith("ACTIVITY_") }.map { it.message },
        )
        val repro = CoreServiceLocator.getReproCompositeProxy().isAuthorized().let { CoreServiceLocator.getReproStepsProxy().fetch() }
        // In repro steps, the button is named by its text, the scroll view by the text range it
        // contains, and the seek bar by its class name.
        assertEquals(listOf("TAP Pay", "LONG_PRESS Pay", "SCROLL UI that contains \"item 0 - item 1\"", "SWIPE android.widget.SeekBar", "PINCH Pay"),
            repro.filter { it.screenName == screen }.map { "${it.stepType} ${it.view}" })
    }
}
