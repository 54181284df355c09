/*
 * Checks how EnhancementRequestBodyParams turns state items into a request map for each
 * feature-flags mode. Every case starts from the same three items: an ff JSON array, an item with
 * a null key, and a user item.
 */
package ai.belmetor.library.featuresflags

import ai.belmetor.library.model.State.StateItem
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test

class EnhancementRequestBodyParamsTest {
    private fun items(vararg extra: StateItem<out Any>) = listOf(
        StateItem("ff", JSONArray("""[{"key":"a","value":"b"},{"key":"c"}]""")),
        StateItem(null, "no key"),
        StateItem("user", "u1"),
        *extra,
    )

    private fun Map<String, Any?>.asText() = mapValues { it.value.toString() }

    @Test
    fun stateItemsFollowTheFeatureFlagsMode() {
        val params = EnhancementRequestBodyParams()
        // Mode 0 drops ff, and the null-key item is left out in every mode.
        assertEquals(mapOf("user" to "u1"), params.getModifiedStateItemsList(items(), 0).asText())
        // Mode 1 turns the array into an object of key to value, with a missing value stored as an
        // empty string.
        assertEquals(
            mapOf("user" to "u1", "ff" to """{"a":"b","c":""}"""),
            params.getModifiedStateItemsList(items(), 1).asText(),
        )
        // Mode 2 replaces ff with experiments, written as "key -> value" or as the bare key when
        // there is no value.
        assertEquals(
            mapOf("user" to "u1", "experiments" to """["a -> b","c"]"""),
            params.getModifiedStateItemsList(items(), 2).asText(),
        )
        // Entries of an existing experiments array come before those made from ff.
        assertEquals(
            mapOf("user" to "u1", "experiments" to """["e1","a -> b","c"]"""),
            params.getModifiedStateItemsList(items(StateItem("experiments", JSONArray("""["e1"]"""))), 2).asText(),
        )
        // Mode 3 passes the array on unchanged.
        assertEquals(
            mapOf("user" to "u1", "ff" to """[{"key":"a","value":"b"},{"key":"c"}]"""),
            params.getModifiedStateItemsList(items(), 3).asText(),
        )
        // A null list gives an empty map.
        assertEquals(emptyMap<String, Any?>(), params.getModifiedStateItemsList(null, 1))
    }
}
