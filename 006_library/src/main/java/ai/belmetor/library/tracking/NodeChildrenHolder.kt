/*
 * Forwards every call to its own LinkedChildrenMap, so children keep insertion order and each id
 * is held once.
 */
package ai.belmetor.library.tracking

internal class NodeChildrenHolder : ParentNode {

    private val childrenMap = LinkedChildrenMap()

    override val children: List<TrackedNode>
        get() = childrenMap.children

    override fun addChild(child: TrackedNode) = childrenMap.addChild(child)

    override fun getChild(id: Int): TrackedNode? = childrenMap.getChild(id)

    override fun removeChild(id: Int) = childrenMap.removeChild(id)
}
