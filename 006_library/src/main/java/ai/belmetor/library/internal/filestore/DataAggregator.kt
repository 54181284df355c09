package ai.belmetor.library.internal.filestore

import org.json.JSONObject

/**
 * Represents an aggregator of the data files.
 */
interface DataAggregator<Out> {

    /**
     * Adds new data to the aggregator.
     * @param data The data to be added.
     */
    fun add(data: JSONObject)

    /**
     * Aggregates all the added data and returns the result.
     * @return The aggregated data.
     */
    fun aggregate(): Out
}
