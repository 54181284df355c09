/*
 * Turns configured filter type numbers into the node filters that getFilters returns.
 */
package ai.belmetor.library.screenshot.instacapture

internal object ViewsFilterProvider : ViewsFilterTypes {

    private var filters: List<NodeFilter> = listOf()

    private fun Collection<Int>.allZero(): Boolean = when {
        isEmpty() -> true
        else -> all { it == 0 }
    }

    @Suppress(
        "NullableToStringCall",
        "UselessCallOnNotNull"
    )
    private fun Int.toFilterTypeId(): Int? = when (this) {
        1 -> 3
        2 -> 4
        3 -> 5
        4 -> 6
        else -> null
    }

    override fun getFilters(): List<NodeFilter> = filters

    override fun setTypes(vararg types: Int) {
        // An empty or all-zero set clears the filters. Otherwise 1 to 4 map to factory types 3 to
        // 6, so setTypes(0, 2, 2, 7) yields only the factory type 4 filter, if the factory returns
        // one.
        val filterTypes = types.toSet()

        filters = when {
            filterTypes.allZero() -> listOf()
            else -> filterTypes
                .mapNotNull { it.toFilterTypeId() }
                .mapNotNull { NodeFilter.FACTORY.forType(it) }
        }
    }
}
