/*
 * Finds the screen node the user most likely sees. It walks the screens tree, keeps only visible
 * nodes with a positive activation time, and returns the one activated last, or null if no node
 * qualifies.
 */
package ai.belmetor.library.tracking

internal object ActiveNodeFinder : ScreenNameResolver() {
    private fun pickMoreRecent(
        active: TrackedNode?,
        examination: TrackedNode,
    ): TrackedNode {
        if (active == null) return examination

        // On equal times the examined node wins, so a node visited later in the traversal replaces
        // an earlier one.
        return if (active.getActivationTime() > examination.getActivationTime()) {
            active
        } else {
            examination
        }
    }

    override fun findScreen(screensRoot: ParentNode): TrackedNode? {
        var activeNode: TrackedNode? = null
        ParentNode.NodeTraverser.traverse(
            screensRoot,
            { it.isVisible() && it.getActivationTime() > 0 },
            { examinationNode -> activeNode = pickMoreRecent(activeNode, examinationNode) },
        )

        return activeNode
    }
}
