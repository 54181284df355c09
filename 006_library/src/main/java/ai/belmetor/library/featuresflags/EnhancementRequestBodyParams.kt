/*
 * Turns a nullable list of state items into a key-to-value map for a request body, reshaping the
 * "ff" feature-flag item according to the mode. It works on a mutable copy, so the caller's list
 * keeps its items, although mode 2 can append to an existing "experiments" JSONArray in place.
 * Each branch ends by dropping null-key items and building the map with associate, where a later
 * item with a duplicate key overwrites an earlier one.
 */
package ai.belmetor.library.featuresflags

import ai.belmetor.library.featuresflags.constants.FFMode
import ai.belmetor.library.featuresflags.mappers.featuresFlagsAsJson
import ai.belmetor.library.model.State
import org.json.JSONArray
import org.json.JSONObject

internal class EnhancementRequestBodyParams {

    /*
        Builds a key -> value map of the state items depending on the feature flags mode:
        0: the "ff" item is dropped
        1: the "ff" JSON array is converted into a JSON object
        2: the "ff" items are formatted as strings and appended to "experiments"
        otherwise: items are kept as they are
        Items with a null key are skipped.
    */
    fun getModifiedStateItemsList(
        stateItems: List<State.StateItem<out Any>>?,
        @FFMode featureFlagConfigMode: Int,
    ): Map<String, Any?> {
        // When stateItems is null this is null, and every branch then falls through to emptyMap.
        val updatedStateItems = stateItems?.toMutableList()

        return when (featureFlagConfigMode) {
            // Example: items ff=[...], os=android and one with a null key give {os=android}.
            0 -> updatedStateItems
                ?.filter { stateItem -> stateItem.key != "ff" }
                ?.filter { stateItem -> stateItem.key != null }
                ?.associate { stateItem -> stateItem.key!! to stateItem.value } ?: emptyMap()

            1 -> {
                val featureFlagStateItem: State.StateItem<out Any>? =
                    updatedStateItems?.find { stateItem -> stateItem.key == "ff" }
                // Without an "ff" item the list passes through unchanged apart from null-key
                // filtering.
                featureFlagStateItem?.let {
                    // Removing and re-adding moves "ff" to the end, so in associate the converted
                    // object wins over any other "ff" item.
                    updatedStateItems?.remove(it)
                    val formattedFFList: JSONObject =
                        featuresFlagsAsJson(it.value as JSONArray)
                    updatedStateItems?.add(State.StateItem("ff", formattedFFList))
                }
                updatedStateItems?.filter { stateItem -> stateItem.key != null }
                    ?.associate { stateItem -> stateItem.key!! to stateItem.value } ?: emptyMap()
            }

            2 -> {
                val featureFlagStateItem: State.StateItem<out Any>? =
                    updatedStateItems?.find { stateItem -> stateItem.key == "ff" }
                featureFlagStateItem?.let { stateItem ->
                    updatedStateItems?.remove(stateItem)

                    val experimentItem =
                        updatedStateItems?.find { stateItem -> stateItem.key == "experiments" }
                    // Example: experiments ["a"] and ff [{key:x, value:1}] turn experiments into
                    // ["a", "x -> 1"], changing that same JSONArray object.
                    experimentItem?.let {
                        val featureFlagsList =
                            stateItem.value as JSONArray
                        for (i in 0 until featureFlagsList.length()) {
                            // getJSONObject throws JSONException when an element is not a JSON
                            // object.
                            val featureFlag = featureFlagsList.getJSONObject(i)
                            val formattedFeatureFlag: String =
                                HelperMethods.formatFeaturesFlagList(ibgFeatureFlag = featureFlag)
                            (it.value as JSONArray).put(formattedFeatureFlag)
                        }
                    } ?: run {
                        // With no "experiments" item, a new one is appended holding only the
                        // formatted flags.
                        val formattedFFList = JSONArray()
                        val featureFlagsList = (stateItem.value as JSONArray)
                        for (i in 0 until featureFlagsList.length()) {
                            val featureFlag =
                                featureFlagsList.getJSONObject(i)
                            formattedFFList.put(HelperMethods.formatFeaturesFlagList(ibgFeatureFlag = featureFlag))
                        }
                        updatedStateItems?.add(
                            State.StateItem(
                                "experiments",
                                formattedFFList
                            )
                        )
                    }
                }
                updatedStateItems?.filter { it.key != null }
                    ?.associate { stateItem -> stateItem.key!! to stateItem.value } ?: emptyMap()
            }

            else -> {
                // Unknown modes keep "ff" as it was.
                updatedStateItems?.filter { stateItem -> stateItem.key != null }
                    ?.associate { stateItem -> stateItem.key!! to stateItem.value } ?: emptyMap()
            }
        }
    }

}
