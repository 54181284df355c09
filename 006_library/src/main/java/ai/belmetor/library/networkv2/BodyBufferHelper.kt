package ai.belmetor.library.networkv2

/** Checks on a captured body before it is buffered. */
object BodyBufferHelper {
    private const val MAX_BODY_SIZE_BYTES = 1024L * 1024L

    @JvmStatic
    fun isMultipartType(contentType: String?): Boolean = contentType?.contains("multipart") == true

    /** Bodies over 1 MB are not buffered. */
    @JvmStatic
    fun isBodySizeAllowed(size: Long): Boolean = size <= MAX_BODY_SIZE_BYTES
}
