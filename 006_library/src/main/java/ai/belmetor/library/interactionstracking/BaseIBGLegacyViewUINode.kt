/*
 * Adapts a legacy Android View to the IBGUINode interface and reads its state through a weak
 * reference, so the node does not keep the view alive. Every property and query goes through
 * onOriginOrThrow, which throws IllegalArgumentException once the view has been collected;
 * isPrivate, isInPrivateScope and isIBGComponent catch that failure and answer false. Type checks
 * against framework and AndroidX widget classes classify the view as scrollable, swipeable,
 * checkable, a text field and so on. asUserStep combines these results with the view's trimmed
 * text and resource entry name to build a UserStep.
 */
package ai.belmetor.library.interactionstracking

import ai.belmetor.library.model.UserStep
import ai.belmetor.library.usersteps.UserStepsMessageGenerator
import ai.belmetor.library.util.InstabugDateFormatter
import ai.belmetor.library.util.StringUtility
import ai.belmetor.library.visualusersteps.TouchedView
import ai.belmetor.library.visualusersteps.TouchedViewFinder
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AbsSeekBar
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.GridView
import android.widget.HorizontalScrollView
import android.widget.ListView
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.NestedScrollView
import androidx.viewpager.widget.ViewPager
import java.lang.ref.WeakReference
import java.util.concurrent.Future

@Suppress("TooManyFunctions")
internal abstract class BaseIBGLegacyViewUINode<CT : Any>(
    originView: View,
    protected val nextGenTransformer: UINodeTransformer<CT>,
) : IBGUINode {
    /**
     * Because this reference is weak, any getter below can fail after the view is garbage
     * collected.
     */
    protected val originViewRef: WeakReference<View> = WeakReference(originView)

    /**
     * Unlike the other members, this returns null rather than throwing when the view is gone.
     */
    val origin: View?
        get() = originViewRef.get()

    override val isVisible: Boolean
        get() = onOriginOrThrow { view ->
            view.visibility == View.VISIBLE
        }

    override val isClickable: Boolean
        get() = onOriginOrThrow { view ->
            view.isClickable
        }

    override val isLongClickable: Boolean
        get() = onOriginOrThrow { view ->
            view.isLongClickable
        }

    override val isAContainer: Boolean
        get() = onOriginOrThrow { view ->
            view is ViewGroup
        }

    /**
     * Elevation-based z exists only from API 21, so older devices report 0 for every view.
     */
    override val zOrder: Float
        get() = onOriginOrThrow { view ->
            getZCompat(view)
        }

    override val isScrollable: Boolean
        get() = onOriginOrThrow { view ->
            isScrollable(view)
        }

    override val isSwipeable: Boolean
        get() = onOriginOrThrow { view ->
            isSwipeable(view)
        }

    override val componentClassName: String
        get() = onOriginOrThrow { view ->
            view.javaClass.name
        }

    override val isCheckable: Boolean
        get() = onOriginOrThrow { view ->
            view is CompoundButton
        }

    override val isChecked: Boolean
        get() = onOriginOrThrow { view ->
            (view as? CompoundButton)?.isChecked ?: false
        }

    override val isMovableWithProgress: Boolean
        get() = onOriginOrThrow { view ->
            view is SeekBar
        }

    override val isTextField: Boolean
        get() = onOriginOrThrow { view ->
            view is EditText
        }

    override val isFocusable: Boolean
        get() = onOriginOrThrow { view ->
            view.isFocusable
        }

    /**
     * Any failure, including a collected view, is reported as not private.
     */
    override val isPrivate: Boolean
        get() = runCatching {
            onOriginOrThrow { view ->
                view.isPrivate()
            }
        }.getOrDefault(false)

    protected val isInPrivateScope: Boolean
        get() = runCatching {
            onOriginOrThrow { view ->
                view.isInPrivateScope()
            }
        }.getOrDefault(false)

    override fun asRect(): Rect? {
        // getGlobalVisibleRect returns false when no part of the view is visible, so fully clipped
        // or off-screen views yield null.
        return onOriginOrThrow { view ->
            val rect = Rect()
            if (view.getGlobalVisibleRect(rect)) rect else null
        }
    }

    private fun getZCompat(view: View): Float {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.z
        } else {
            0f
        }
    }

    /**
     * This goes through componentClassName, so it throws when the view has been collected.
     */
    protected fun isSystemWrapperOverlay(): Boolean =
        componentClassName == "androidx.core.view.insets.ProtectionLayout"

    // RecyclerView and TabLayout are matched by class name
    private fun isScrollable(view: View): Boolean {
        // The instanceof checks also match subclasses, but the two name comparisons are exact, so
        // subclasses of RecyclerView or TabLayout are not treated as scrollable.
        return view is ScrollView ||
                view is HorizontalScrollView ||
                view is GridView ||
                view is ListView ||
                view is WebView ||
                view is NestedScrollView ||
                view.javaClass.name == "androidx.recyclerview.widget.RecyclerView" ||
                view.javaClass.name == "com.google.android.material.tabs.TabLayout"
    }

    private fun isSwipeable(view: View): Boolean {
        // AbsSeekBar also includes SeekBar, so a seek bar is both swipeable and movable with
        // progress.
        return view is SwitchCompat ||
                view is AbsSeekBar ||
                view is ViewPager
    }

    override fun isIBGView(): Boolean =
        onOriginOrThrow {
            // This is a plain prefix match on the fully qualified class name, so any class whose
            // name starts with this string counts.
            it.javaClass.name.startsWith("ai.belmetor")
        }

    /**
     * requireNotNull throws IllegalArgumentException with this message, and callers that must not
     * fail wrap this call in runCatching.
     */
    protected inline fun <Out> onOriginOrThrow(block: (View) -> Out): Out {
        val nnOrigin = requireNotNull(originViewRef.get()) { "Origin View is null" }
        return block(nnOrigin)
    }

    override fun isTouchWithinBounds(x: Float, y: Float): Boolean {
        return onOriginOrThrow {
            val location = IntArray(2)
            it.getLocationOnScreen(location)
            val left = location[0]
            val top = location[1]
            val width = it.width
            val height = it.height
            // Coordinates are absolute screen pixels and both edges are inclusive: with left 100
            // and width 50, x from 100 through 150 is inside.
            x >= left && x <= (left + width) && y >= top && y <= (top + height)
        }
    }

    override fun asTouchedView(): Future<TouchedView>? {
        return onOriginOrThrow {
            // The lookup runs through the shared TouchedViewFinder instance and is returned as a
            // Future, not a finished result.
            TouchedViewFinder.getInstance().find(it)
        }
    }

    override fun asUserStep(
        gesture: String,
        holder: Context,
    ): UserStep {
        return onOriginOrThrow { nnOrigin ->
            val userStep = UserStep()
            val text = when {
                // Text is dropped for private or masked views, so neither the message nor args
                // carry it.
                isPrivateOrShouldMaskSelf() -> null
                else -> getTrimmedText(nnOrigin)
            }
            userStep.timeStamp = InstabugDateFormatter.getCurrentUTCTimeStampInMiliSeconds()
            userStep.type = gesture
            userStep.message = UserStepsMessageGenerator.generateUserActionStepMessage(
                gesture,
                componentClassName,
                inspectNameById(nnOrigin, holder),
                text,
                holder.javaClass.name,
            )
            // args repeats the gesture type, text, class name and holder class used to build the
            // message.
            userStep.args = UserStep.Args(
                userStep.type,
                text,
                componentClassName,
                holder.javaClass.name,
            )
            userStep
        }
    }

    private fun getTrimmedText(origin: View): String? {
        // Only text that is exactly a String is used; other CharSequence types, such as spans,
        // fail the cast and give null.
        return ((origin as? TextView)?.text as? String)?.let {
            val trimmed = StringUtility.trimString(it, 15)
            // An ellipsis marks truncation: if trimString turns a 20-character text into 15
            // characters, the result is 18 characters long.
            trimmed + if (trimmed.length < it.length) "..." else ""
        }
    }

    private fun inspectNameById(
        origin: View,
        context: Context,
    ): String? {
        // A null result means the view has no id, or the lookup threw, as getResourceEntryName
        // does for ids that are not resources.
        return runCatching {
            when (val id = origin.id) {
                View.NO_ID -> null
                else -> {
                    requireNotNull(context.resources).getResourceEntryName(id)
                }
            }
        }.getOrNull()
    }

    override fun isIBGComponent(ibgComponentsIds: IntArray): Boolean {
        // The check compares the view's id against the array and returns false if the view is
        // gone.
        return runCatching {
            onOriginOrThrow {
                ibgComponentsIds.contains(it.id)
            }
        }.getOrDefault(false)
    }
}
