/*
 * Gathers the create and drop SQL of three APM tables into two arrays that list the tables in the
 * same order. @JvmStatic lets Java read both as static getters, and each read builds a new array.
 */
package ai.belmetor.library.internal.storage.cache.db.contract.apm

object ApmEntry {
    @JvmStatic
    val tableCreationQueries: Array<String>
        get() = arrayOf(
            ApmAppFlowEntry.CREATE_TABLE_QUERY,
            ApmAppFlowTableAttributeEntry.CREATE_TABLE_QUERY,
            ApmCustomSpansEntry.CREATE_TABLE_QUERY,
        )

    @JvmStatic
    val tableDroppingQueries: Array<String>
        get() = arrayOf(
            ApmAppFlowEntry.DROP_TABLE_QUERY,
            ApmAppFlowTableAttributeEntry.DROP_TABLE_QUERY,
            ApmCustomSpansEntry.DROP_TABLE_QUERY,
        )
}
