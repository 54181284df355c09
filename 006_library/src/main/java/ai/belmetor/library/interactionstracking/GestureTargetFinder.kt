package ai.belmetor.library.interactionstracking

import android.view.View

/**
 * rootTransformer is invoked on every resolution, so the transformer in use can differ between
 * gestures.
 */
class GestureTargetFinder(
    private val rootTransformer: () -> UINodeTransformer<View>
) : GestureTargetResolver {

    /**
     * Recursion Will Stop:
     *  - if: current node is not [IBGUINode.isValidTouchTarget], will NOT go down or sideways
     *  - else:
     *     - if node is NOT a container: resolve it for the gesture
     *     - else: keep searching
     *
     * Recursion: [parent: View]
     *  - iterates through `reversed` children
     *  - skips children that are [IBGUINode.isPotentialOverlay]
     *  - keeps the first valid child target found, unless a later child has a higher z-order
     *  - if NO valid child
     *     - RETURN `null` if all children are potential overlays
     *     - else resolve [parent] for the gesture
     */
    private fun findTargetInTree(
        nodeUnderTest: IBGUINode, gestureX: Float, gestureY: Float, gestureType: String
    ): Pair<IBGUINode, String>? {
        // A node that fails the check prunes its whole subtree.
        return if (nodeUnderTest.isValidTouchTarget(gestureX, gestureY).not()) null
        else if (!nodeUnderTest.isAContainer) resolveForGesture(nodeUnderTest, gestureType)
        else {
            var gestureTarget: Pair<IBGUINode, String>? = null
            var atLeastOneValidChildFound = false

            var onlyPotentialsOverlaysFound = false

            var childTopZ = 0f

            // Flags start false, so a child that is null or skipped by z-order counts as a
            // non-overlay. Such a child prevents the all-overlays outcome.
            val potentialsOverlaysFlags =
                BooleanArray(nodeUnderTest.childCount).also { arr ->
                    arr.indices.forEach { arr[it] = false }
                }

            // Last child first, since it is drawn on top. With equal z-order the first valid child
            // found is kept.
            for (childPos in (potentialsOverlaysFlags.indices).reversed()) {
                val child = nodeUnderTest.getChildAt(childPos)

                if (child == null) continue
                // A later child must have a strictly higher z-order. For example, a valid child at
                // z=0 is replaced by a valid sibling at z=4.
                if (atLeastOneValidChildFound && child.zOrder <= childTopZ) continue

                val isPotentialOverlayChild = child.isPotentialOverlay
                potentialsOverlaysFlags[childPos] = isPotentialOverlayChild

                if (isPotentialOverlayChild) continue

                val validChildGT = findTargetInTree(child, gestureX, gestureY, gestureType)

                if (null != validChildGT) {
                    gestureTarget = validChildGT

                    atLeastOneValidChildFound = true
                    childTopZ = child.zOrder
                }
            }

            // The guard avoids reduce on an empty array, which throws. A childless container
            // therefore resolves itself.
            if (potentialsOverlaysFlags.isNotEmpty()) onlyPotentialsOverlaysFound =
                potentialsOverlaysFlags.reduce { a, b -> a && b }

            if (null == gestureTarget) {
                // null lets the caller move on to other siblings or resolve its own node.
                if (onlyPotentialsOverlaysFound) null
                else resolveForGesture(nodeUnderTest, gestureType)
            } else {
                gestureTarget
            }
        }
    }

    private fun resolveForGesture(node: IBGUINode, gestureType: String): Pair<IBGUINode, String>? {
        // FLING becomes SCROLL or SWIPE, with SCROLL winning when both apply. Other gestures keep
        // their name and require isValidTappableTarget.
        return if (gestureType == "FLING") resolveScrollOrSwipe(node)
        else if (node.isValidTappableTarget) Pair(node, gestureType)
        else null
    }

    private fun resolveScrollOrSwipe(nodeUnderTest: IBGUINode): Pair<IBGUINode, String>? {
        return when {
            nodeUnderTest.isScrollable -> Pair(nodeUnderTest, "SCROLL")
            nodeUnderTest.isSwipeable -> Pair(nodeUnderTest, "SWIPE")
            else -> null
        }
    }

    override fun resolveGestureTarget(
        rootView: View, gestureX: Float, gestureY: Float, gestureType: String
    ): Pair<IBGUINode, String>? {
        val rootNode = rootTransformer().transform(rootView)

        return findTargetInTree(rootNode, gestureX, gestureY, gestureType)
    }
}
