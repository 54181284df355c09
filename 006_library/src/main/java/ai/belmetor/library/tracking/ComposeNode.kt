/*
 * Wraps a tracked node and delegates everything to it, adding a parent link. Activating the node
 * first activates an inactive parent, as long as that parent is itself a tracked node. clean()
 * drops the link.
 */
package ai.belmetor.library.tracking

internal class ComposeNode(
    val delegate: TrackedNode,
    var parent: ParentNode?,
) : TrackedNode by delegate {

    private fun activateParent() {
        // Parents that are only containers are skipped.
        val parent = parent as? TrackedNode ?: return
        if (!parent.isActive) parent.activate()
    }

    fun clean() {
        parent = null
    }

    object ComposeNodeFactory {
        fun create(
            id: Int,
            simpleName: String,
            parent: ParentNode
        ): ComposeNode {
            return ComposeNode(
                SimpleNode(
                    id = id,
                    simpleName = simpleName,
                    fullName = simpleName
                ),
                parent = parent
            )
        }
    }

    override fun activate() {
        activateParent()
        delegate.activate()
    }
}
