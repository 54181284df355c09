/*
 * Decides per node whether a view should be masked, and the factory maps filter types 2 to 6 to
 * shared filter objects, returning null for any other value.
 */
package ai.belmetor.library.screenshot.instacapture

import ai.belmetor.library.interactionstracking.IBGUINode

internal interface ViewsFilter {
    fun shouldMask(node: IBGUINode?): Boolean

    companion object Factory {
        fun create(filterType: Int): ViewsFilter? {
            return when (filterType) {
                2 -> AllExceptMassiveTextViewsFilter
                3 -> WebViewsFilter
                4 -> ImageViewsFilter
                5 -> LabeledViewsFilter
                6 -> MassiveTextViewsFilter
                else -> null
            }
        }
    }
}
