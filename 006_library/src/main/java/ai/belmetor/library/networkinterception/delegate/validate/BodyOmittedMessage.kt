package ai.belmetor.library.networkinterception.delegate.validate

/**
 * For example, 2048 gives "Body omitted due to its large size > 2048 Bytes".
 */
internal fun omittedMessage(maxSizeBytes: Long) =
    "Body omitted due to its large size > %s Bytes".replace(
        "%s",
        "$maxSizeBytes",
    )

/** The placeholder text of a body omitted for its size. */
internal object BodyOmittedMessage {
    fun omittedMessage(maxSizeBytes: Long) = ai.belmetor.library.networkinterception.delegate.validate.omittedMessage(maxSizeBytes)
}
