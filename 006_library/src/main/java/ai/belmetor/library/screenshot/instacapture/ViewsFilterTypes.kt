package ai.belmetor.library.screenshot.instacapture

/** The masking node filters chosen by type. */
internal interface ViewsFilterTypes {
    fun getFilters(): List<NodeFilter>

    fun setTypes(vararg types: Int)
}
