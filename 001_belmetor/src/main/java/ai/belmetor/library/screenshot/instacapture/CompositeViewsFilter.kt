/*
 * Merges several filters into one that masks a node when any of them does, so an empty collection
 * masks nothing.
 */
package ai.belmetor.library.screenshot.instacapture

import ai.belmetor.library.interactionstracking.IBGUINode

internal class CompositeViewsFilter(filters: Collection<ViewsFilter>) : ViewsFilter {
    private val filters = filters.toMutableSet()

    override fun shouldMask(node: IBGUINode?): Boolean {
        return filters.any { filter ->
            filter.shouldMask(node)
        }
    }
}
