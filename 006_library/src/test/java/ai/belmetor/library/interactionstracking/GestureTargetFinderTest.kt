/*
 * Builds a view tree in an activity and asks the finder which view a gesture at a point resolves
 * to, reducing each answer to "<gesture> <tag>". Views are stacked in a FrameLayout in order, each
 * later one above the earlier. The expected answers show that elevation beats order, invisible
 * views are skipped, a full-size scrim and a view from the SDK's own package are passed over, a
 * fling is named for the view it lands on, and a point outside gives null.
 */
package ai.belmetor.library.interactionstracking

import ai.belmetor.stubs.HostRunner
import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A view of the SDK's own UI (its class is under ai.belmetor). */
class BelmetorBadge(context: Context) : View(context)

@RunWith(HostRunner::class)
class GestureTargetFinderTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Uses the legacy view node transformer, so every resolved node is a legacy view node whose
     * origin is the view itself.
     */
    private val finder = GestureTargetFinder { LegacyViewUINodeTransformer }

    /**
     * Lays the view out with a top margin, so top is its y offset inside the root.
     */
    private fun <V : View> ViewGroup.put(view: V, top: Int, height: Int, width: Int = MATCH_PARENT): V =
        view.also { addView(it, FrameLayout.LayoutParams(width, height).apply { topMargin = top }) }

    private lateinit var at: IntArray

    /**
     * x and y are relative to the root. The root's screen position is added because the finder
     * takes screen coordinates.
     */
    private fun resolve(root: View, x: Int, y: Int, type: String): String? =
        finder.resolveGestureTarget(root, at[0] + x.toFloat(), at[1] + y.toFloat(), type)
            ?.let { (node, gesture) -> "$gesture ${(node as IBGLegacyViewUINode).origin!!.tag}" }

    @Test
    fun theGestureGoesToTheTopmostValidViewUnderTheFingerPastOverlaysAndTheSdksOwnViews() {
        val root = FrameLayout(context).apply { tag = "root" }
        root.put(Button(context).apply { tag = "pay" }, 0, 60)
        root.put(TextView(context).apply { tag = "raised"; z = 8f }, 60, 60)
        root.put(TextView(context).apply { tag = "flat" }, 60, 60)
        root.put(Button(context).apply { tag = "hidden"; visibility = View.INVISIBLE }, 120, 30)
        root.put(ScrollView(context).apply { tag = "list" }, 150, 100).addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { tag = "row1" }, MATCH_PARENT, 200)
            addView(TextView(context).apply { tag = "row2" }, MATCH_PARENT, 200)
        })
        root.put(SeekBar(context).apply { tag = "volume" }, 250, 50)
        // The scrim covers the whole root and lies above every earlier view, yet no answer below
        // resolves to it.
        root.put(FrameLayout(context).apply { tag = "scrim" }, 0, MATCH_PARENT).addView(ImageView(context))
        // The badge covers the 50 by 50 corner above everything else.
        root.put(BelmetorBadge(context).apply { tag = "badge" }, 0, 50, 50)
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(root)
        shadowOf(Looper.getMainLooper()).idle()
        at = IntArray(2).also(root::getLocationOnScreen)

        // At (70, 20) only the scrim lies above pay, and at (20, 20) the badge does too. Both taps
        // still resolve to pay.
        assertEquals(listOf("TAP pay", "TAP pay"), listOf(resolve(root, 70, 20, "TAP"), resolve(root, 20, 20, "TAP")))
        // raised and flat overlap at y 60 to 120. raised wins through its z of 8, even though flat
        // was added later.
        assertEquals("LONG_PRESS raised", resolve(root, 20, 90, "LONG_PRESS"))
        // y 135 hits only the invisible button, so the tap falls back to root.
        assertEquals("TAP root", resolve(root, 20, 135, "TAP"))
        // y 200 is 50 px into the scroll view, inside its first row. A tap resolves to the row,
        // while a fling resolves to the scroll view as SCROLL.
        assertEquals("TAP row1", resolve(root, 20, 200, "TAP"))
        assertEquals("SCROLL list", resolve(root, 20, 200, "FLING"))
        // A fling on the seek bar is reported as SWIPE.
        assertEquals("SWIPE volume", resolve(root, 20, 275, "FLING"))
        // A fling on a button resolves to nothing.
        assertEquals(null, resolve(root, 70, 20, "FLING"))
        assertEquals(null, resolve(root, 20, -10, "TAP"))
    }
}
