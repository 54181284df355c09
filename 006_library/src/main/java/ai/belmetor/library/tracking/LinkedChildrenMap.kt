/*
 * Keeps children keyed by id in insertion order. Adding an existing id replaces that child in its
 * original position, and children returns a copied list.
 */
package ai.belmetor.library.tracking

internal class LinkedChildrenMap : ParentNode {

    private val childMap = LinkedHashMap<Int, TrackedNode>()

    override val children: List<TrackedNode>
        get() = childMap.values.toList()

    override fun addChild(child: TrackedNode) {
        childMap[child.id] = child
    }

    override fun getChild(id: Int): TrackedNode? {
        return childMap[id]
    }

    override fun removeChild(id: Int) {
        childMap.remove(id)
    }
}
