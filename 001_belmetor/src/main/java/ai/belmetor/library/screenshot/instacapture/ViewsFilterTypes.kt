/*
 * Holds the active masking filters, which are MassiveTextViewsFilter alone until setFilterTypes
 * replaces them with filters built from external type numbers.
 */
package ai.belmetor.library.screenshot.instacapture

internal object ViewsFilterTypes : ViewsFilterTypesProvider {
    private fun Collection<Int>.shouldMaskNothing(): Boolean {
        return all { it == 0 }
    }

    // Maps an input type to the type understood by ViewsFilter.Factory.
    private fun Int.asViewsFilterType(): Int? {
        return when (this) {
            1 -> 3
            2 -> 4
            3 -> 5
            4 -> 6
            else -> null
        }
    }

    override var filterTypes: List<ViewsFilter> = listOf(MassiveTextViewsFilter)
        private set

    override fun setFilterTypes(vararg types: Int) {
        this.filterTypes = types
            .toSet()
            .let { filterIds ->
                when {
                    // No types or all zeros give an empty list, otherwise unknown values drop out,
                    // so (1, 0, 1) becomes {1, 0}, then 3, then WebViewsFilter.
                    filterIds.shouldMaskNothing() -> null
                    else -> filterIds
                }
            }
            ?.mapNotNull { it.asViewsFilterType() }
            ?.mapNotNull(ViewsFilter.Factory::create)
            .orEmpty()
    }
}
