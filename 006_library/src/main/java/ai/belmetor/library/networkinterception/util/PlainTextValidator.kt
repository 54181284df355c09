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
    byteStringParser: Utf8CodePointEvaluator,
    byteArray: ByteArray,
    offset: Int = 0,
    byteCount: Int = byteArray.size,
): Boolean {
    // Indexing throws if offset + byteCount exceeds byteArray.size.
    for (i in offset until offset + byteCount) {
        if (!addAndValidateByte(byteStringParser, byteArray[i].toUByte())) return false
    }
    return true
}

internal fun isPlainTextByte(byteStringParser: Utf8CodePointEvaluator, byte: Byte): Boolean =
    addAndValidateByte(byteStringParser, byte.toUByte())

private fun addAndValidateByte(
    byteStringEvaluator: Utf8CodePointEvaluator,
    byte: UByte,
): Boolean {

    byteStringEvaluator.accept(byte)

    // A null codePoint passes. Otherwise the byte fails on a control character that isn't
    // whitespace.
    return !byteStringEvaluator.codePoint.let { codePoint ->
        codePoint != null && !isPlainTextChar(codePoint)
    }
}
