package ai.belmetor.library.tracking

import java.util.LinkedList

internal interface ParentNode {

    /**
     * Returns all the node children
     */
    val children: List<TrackedNode>

    /**
     * Adds a child to the [children]
     */
    fun addChild(child: TrackedNode)

    /**
     * Gets the child with the [id]
     */
    fun getChild(id: Int): TrackedNode?

    /**
     * Removes a child with [id] from the current [children]
     * @param id item id
     */
    fun removeChild(id: Int)

    object NodeTraverser {
        /**
         * Visits, breadth-first, the nodes matching [criteria] starting from [startNode].
         */
        fun traverse(startNode: ParentNode, criteria: (node: TrackedNode) -> Boolean, onNodeVisited: (node: TrackedNode) -> Unit) {
            // If the start node is itself tracked and matches, traversal begins at it alone.
            // Otherwise it begins at the matching children.
            val topLevelNodes = (startNode as? TrackedNode)?.let { rootNode ->
                if (criteria(rootNode))
                    listOf(rootNode)
                else
                    startNode.children.filter(criteria)
            } ?: startNode.children.filter { criteria(it) }
            val queue = LinkedList(
                    topLevelNodes
            )
            while (queue.isNotEmpty()) {
                // pop takes from the head and addAll appends at the tail, which gives
                // breadth-first order.
                val node = queue.pop()
                onNodeVisited(node)
                if (node is ParentNode) {
                    // Children that fail criteria are never queued, so their whole subtrees are
                    // skipped even when deeper nodes would match.
                    val leafNodes = node.children.filter(criteria)
                    queue.addAll(leafNodes)
                }
            }
        }
    }
}
