/*
 * Represents an activity in the screen tree as a node that keeps its own list of children while
 * forwarding id, names, timing, visibility and activation to a wrapped tracked node. The factory
 * builds that wrapped node from the activity's hash code and class names. It hands the base class
 * the support fragment manager only for a FragmentActivity, and null otherwise.
 */
package ai.belmetor.library.tracking

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

internal class DelegatingScreenNode(
    private val delegate: TrackedNode,
    childrenManager: FragmentManager?,
) : ScreenNodeBase(childrenManager), ParentNode, TrackedNode {

    /**
     * Child add, get and remove calls all go to this map, so the delegate never holds or sees the
     * children.
     */
    private val childrenMap = LinkedChildrenMap()

    override val children: List<TrackedNode>
        get() = childrenMap.children

    override fun addChild(child: TrackedNode) = childrenMap.addChild(child)

    override fun getChild(childId: Int) = childrenMap.getChild(childId)

    override fun removeChild(childId: Int) = childrenMap.removeChild(childId)

    override fun getActivationTime(): Long = delegate.activationTime

    override fun getFullName(): String? = delegate.fullName

    override fun getId(): Int = delegate.id

    override fun isActive(): Boolean = delegate.isActive

    override fun isVisible(): Boolean = delegate.isVisible

    override fun getSimpleName(): String = delegate.simpleName

    override fun getUserDefinitionTime(): Long = delegate.userDefinitionTime

    override fun activate() = delegate.activate()

    override fun deactivate() = delegate.deactivate()

    override fun defineByUser() = delegate.defineByUser()

    internal object ScreenNodeFactory {
        fun create(activity: Activity): DelegatingScreenNode {
            return DelegatingScreenNode(
                delegate = SimpleNode(
                    id = activity.hashCode(),
                    simpleName = activity::class.java.simpleName,
                    fullName = activity::class.java.name,
                ),
                childrenManager = (activity as? FragmentActivity)?.supportFragmentManager,
            )
        }
    }
}
