package ai.belmetor.library.networkinterception.delegate

/**
 * Evaluates UTF-8 byte sequences to determine valid code points.
 */
internal class Utf8CodePointEvaluator() {

  /**
   * 0 means no sequence is in progress, so the next byte is treated as a lead byte.
   */
  private var remainingBytes: Int = 0
  /**
   * Null after an invalid byte, so callers tell "complete but invalid" from a finished code point
   * through currentCodePoint.
   */
  private var codePoint: Int? = null
  /**
   * Smallest value this sequence length may encode. Anything below it is an overlong form.
   */
  private var minCodePoint = 0
  private var expectedLength = 0

    private val isComplete: Boolean get() = remainingBytes == 0

    /**
     * Returns the current code point if the sequence is complete.
     */
    val currentCodePoint: Int? get() = codePoint.takeIf { isComplete }


    /**
     * Processes a byte and updates the evaluation state.
     *
     * @param byte The byte to evaluate
     * @return True if no further continuation bytes are expected
     */
    fun accept(byte: Byte): Boolean {
        val byteValue = byte.toInt() and 0xFF
        // Returns true also after an invalid byte. Check currentCodePoint for null to see whether
        // the sequence was valid.
        return if (isComplete) startSequence(byteValue) else addContinuationByte(byteValue)
    }

    /**
     * Resets the evaluator to its initial state.
     */
    fun reset() {
        minCodePoint = 0
        expectedLength = 0
        remainingBytes = 0
        codePoint = null
    }

    /**
     * Initializes processing for a new sequence of bytes based on the lead byte.
     * Determines the expected length and initial value of the code point.
     *
     * @param byte The lead byte of the potential sequence
     * @return `true` if no continuation bytes are expected (1-byte sequence or invalid lead byte), `false` otherwise
     */
    private fun startSequence(byte: Int): Boolean {
        when {
            (byte and 0x7F.inv()) == 0 -> {  // 0xxxxxxx - ASCII
                expectedLength = 1
                remainingBytes = 0
                codePoint = byte and 0x7F
                minCodePoint = 0x000000
            }
            (byte and 0x1F.inv()) == 0xC0 -> {  // 110xxxxx - 2-byte sequence
                expectedLength = 2
                remainingBytes = 1
                codePoint = byte and 0x1F
                minCodePoint = 0x000080
            }
            (byte and 0x0F.inv()) == 0xE0 -> {  // 1110xxxx - 3-byte sequence
                expectedLength = 3
                remainingBytes = 2
                codePoint = byte and 0x0F
                minCodePoint = 0x000800
            }
            (byte and 0x07.inv()) == 0xF0 -> {  // 11110xxx - 4-byte sequence
                expectedLength = 4
                remainingBytes = 3
                codePoint = byte and 0x07
                minCodePoint = 0x010000
            }
            else -> {  // Invalid byte
                reset()
            }
        }
        return isComplete
    }


    /**
     * Processes a continuation byte for the current sequence being evaluated.
     * Updates the code point and remaining byte count. Validates the resulting code point
     * if the sequence is complete.
     *
     * @param byte The continuation byte (should start with `10`)
     * @return `true` if no further continuation bytes are expected, `false` otherwise
     */
    private fun addContinuationByte(byte: Int): Boolean {
        // Decremented first, so a bad continuation still ends the sequence; reset then drops the
        // partial value.
        remainingBytes--

        when {
            (byte and 0x3F.inv()) == 0x80 -> {  // 10xxxxxx - valid continuation
                // Example: 0xC3 then 0xA9 gives (0x03 shl 6) or 0x29 = 0xE9, which is at least
                // 0x80, so it is kept.
                codePoint = codePoint?.let { (it shl 6) or (byte and 0x3F) }
                validateCodePoint()
            }
            else -> {  // Invalid continuation
                reset()
            }
        }
        return isComplete
    }

    /**
     * Validates the current code point when a sequence is complete.
     * Resets the state if the code point is outside the valid Unicode range,
     * belongs to the surrogate range, or is an overlong encoding.
     */
    private fun validateCodePoint() {
        val currentCodePoint = codePoint
        if (isComplete && currentCodePoint != null) {
            // Check minimum value to prevent overlong encoding
            // Check maximum value to ensure it's within Unicode range
            // Check for surrogate range which is invalid in UTF-8
            if (currentCodePoint < minCodePoint ||
                currentCodePoint > 0x10FFFF ||
                currentCodePoint in 0xD800..0xDFFF
            ) {
                reset()
            }
        }
    }

  private companion object

}
