package ai.belmetor.library.sessionV3.ratingDialogDetection

/** The custom rating dialog: the host tells when it showed its own, and the session's rating data records it. */
internal interface CustomRatingDialogApi {
    /** [ratingDialogDataJson] with the custom rating mode added when the custom API was called; unchanged otherwise. */
    fun getRatingDataJson(timestamp: Long, ratingDialogDataJson: String?): String?

    fun scheduleCustomTimestamp(timestamp: Long)

    fun reset()
}
