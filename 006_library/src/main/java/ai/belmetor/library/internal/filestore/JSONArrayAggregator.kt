package ai.belmetor.library.internal.filestore

import org.json.JSONArray
import org.json.JSONObject

/** Collects every added object, in order, into one array. */
internal class JSONArrayAggregator : DataAggregator<JSONArray> {
    private val array = JSONArray()

    override fun add(data: JSONObject) {
        array.put(data)
    }

    override fun aggregate(): JSONArray = array
}
