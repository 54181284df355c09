package ai.belmetor.library.networkinterception.util

import ai.belmetor.library.networkinterception.delegate.Utf8CodePointEvaluator

/**
 * determines whether a character is plain text or not
 */
internal fun isPlainTextChar(codePoint: Int): Boolean =
    !(Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint))

/**
 * This stops at the first non-plain code point. The default range covers the whole array.
 */
internal fun isPlainTextBytes(
    utf8CodePointEvaluator: Utf8CodePointEvaluator,
    data: ByteArray,
    off: Int = 0,
    len: Int = data.size,
): Boolean {
    // Indexing throws if off + len exceeds data.size.
    for (i in off until off + len) {
        if (!addAndValidateByte(utf8CodePointEvaluator, data[i])) return false
    }
    return true
}

internal fun isPlainTextByte(byteStringParser: Utf8CodePointEvaluator, byte: Byte): Boolean =
    addAndValidateByte(byteStringParser, byte)

private fun addAndValidateByte(
    byteStringEvaluator: Utf8CodePointEvaluator,
    byte: Byte,
): Boolean {

    val isComplete = byteStringEvaluator.accept(byte)

    // An unfinished sequence passes; a finished one without a code point was not UTF-8 and fails.
    // Otherwise the byte fails on a control character that isn't whitespace.
    return byteStringEvaluator.currentCodePoint.let { codePoint ->
        if (codePoint == null) !isComplete else isPlainTextChar(codePoint)
    }
}
