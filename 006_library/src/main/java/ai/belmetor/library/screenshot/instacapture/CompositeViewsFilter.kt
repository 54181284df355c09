/*
 * Combines node filters into one that matches a node when any of its filters matches; an empty
 * collection matches nothing.
 */
package ai.belmetor.library.screenshot.instacapture

import ai.belmetor.library.interactionstracking.IBGUINode

internal class CompositeViewsFilter(filters: Collection<NodeFilter>) : NodeFilter {
    private val viewFilters = filters.toMutableSet()

    override fun matches(node: IBGUINode): Boolean = when {
        viewFilters.isEmpty() -> false
        else -> viewFilters.any { it.matches(node) }
    }
}
