/*
 * Keeps only the most recently added JSON object; aggregate returns null if add was never called.
 */
package ai.belmetor.library.internal.filestore

import org.json.JSONObject

internal class JSONObjectAggregator : DataAggregator<JSONObject?> {

    private var jsonObject: JSONObject? = null

    override fun add(data: JSONObject) {
        jsonObject = data
    }

    override fun aggregate(): JSONObject? = jsonObject
}
