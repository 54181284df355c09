/*
 * Represents one fragment in the screens tree. Identity, names and activation state come from a
 * delegate node, while this node holds its own children, a weak reference to the fragment and a
 * stage bitmask. Visibility and view hash are read from the live fragment. They fall back to false
 * and -1 once the fragment is collected or released.
 */
package ai.belmetor.library.tracking

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import java.lang.ref.WeakReference

internal class FragmentNode(
    private val delegate: TrackedNode,
    private val isDialogFragment: Boolean,
    private var parent: FragmentParent?,
    private val fragmentRef: WeakReference<Fragment>,
    childrenManager: FragmentManager?,
) : ScreenNodeBase(childrenManager), ParentNode, TrackedNode by delegate {
    private val childrenMap = LinkedChildrenMap()

    fun isDialogFragment(): Boolean = isDialogFragment

    override val children: List<TrackedNode>
        get() = childrenMap.children

    override fun addChild(child: TrackedNode) {
        childrenMap.addChild(child)
    }

    override fun getChild(childId: Int): TrackedNode? {
        return childrenMap.getChild(childId)
    }

    override fun removeChild(childId: Int) {
        childrenMap.removeChild(childId)
    }

    /**
     * Uses the fragment's userVisibleHint, so a fragment that was collected or released counts as
     * not visible.
     */
    override fun isVisible(): Boolean = fragmentRef.get()?.userVisibleHint == true

    fun getViewHash(): Int {
        val fragment = fragmentRef.get() ?: return -1
        val view = fragment.view ?: return -1

        return view.hashCode()
    }

    /**
     * Does nothing if there is no parent, if the parent is not a tracked node, or if it is already
     * active.
     */
    private fun activateParent() {
        val parentNode = parent ?: return
        if (parentNode !is TrackedNode) return
        if (parentNode.isActive()) return

        parentNode.activate()
    }

    /**
     * Holds the lifecycle stages already reported for this fragment. StageTracker reads it to drop
     * repeats and replaces it with a cumulative value.
     */
    private var stage: Int = 0

    /**
     * The parent is activated first. When the parent is itself a FragmentNode, its own activate
     * repeats this step, so the whole ancestor chain becomes active.
     */
    override fun activate() {
        activateParent()
        delegate.activate()
    }

    internal fun getStage(): Int = stage

    internal fun setStage(newStage: Int) {
        stage = newStage
    }

    /**
     * After this, isVisible is false, getViewHash returns -1, and activate no longer reaches the
     * parent.
     */
    internal fun release() {
        fragmentRef.clear()
        parent = null
    }

    object FragmentNodeFactory {
        fun create(
            fragment: Fragment,
            parent: FragmentParent,
        ): FragmentNode {
            return FragmentNode(
                SimpleNode(
                    fragment.hashCode(),
                    fragment::class.java.simpleName,
                    fragment::class.java.name,
                ),
                fragment is DialogFragment,
                parent,
                WeakReference(fragment),
                fragment.childFragmentManager,
            )
        }
    }
}
