/*
 * Keeps only the last JSON object passed to add. On aggregate it parses that object into
 * SRAnalytics, or returns null if nothing was added.
 */
package ai.belmetor.library.sessionreplay.monitoring

import ai.belmetor.library.internal.filestore.DataAggregator
import org.json.JSONObject

internal class SRAnalyticsAggregator : DataAggregator<SRAnalytics?> {

    private var data: JSONObject? = null

    override fun add(data: JSONObject) {
        this.data = data
    }

    override fun aggregate(): SRAnalytics? = data?.let {
        SRAnalytics.Parser.parse(it)
    }
}
