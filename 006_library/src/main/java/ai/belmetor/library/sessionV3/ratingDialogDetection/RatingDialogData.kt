/*
 * One rating-dialog measurement: end time, dialog duration and an optional keyboard duration.
 */
package ai.belmetor.library.sessionV3.ratingDialogDetection

internal data class RatingDialogData(
    val endTimeStampMicros: Long,
    val dialogDurationMicros: Long,
    val keyboardDurationMicros: Long?
)
