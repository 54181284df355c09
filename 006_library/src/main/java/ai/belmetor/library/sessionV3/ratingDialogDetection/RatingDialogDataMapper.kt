/*
 * Serializes RatingDialogData to a JSON string. The key "kdmus" is left out when the keyboard
 * duration is null.
 */
package ai.belmetor.library.sessionV3.ratingDialogDetection

import ai.belmetor.library.map.Mapper

import org.json.JSONObject

internal class RatingDialogDataMapper : Mapper<RatingDialogData, String> {
    override fun map(from: RatingDialogData) = JSONObject().apply {
        put("etmus", from.endTimeStampMicros)
        put("dmus", from.dialogDurationMicros)
        from.keyboardDurationMicros?.let {
            put("kdmus", it)
        }
    }.toString()
}
