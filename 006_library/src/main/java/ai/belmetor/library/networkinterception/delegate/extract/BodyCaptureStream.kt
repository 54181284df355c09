/*
 * Buffers a body as it is written, keeping it only while the total stays under a size limit and
 * the leading sample passes a plain-text check. Each write goes through shouldCollectByte or
 * shouldCollectSample, which decide whether to append and may clear the buffer. bytesWritten
 * counts every byte of a valid write, even when nothing is kept. Once limitReached is set or
 * shouldCollect turns false, later writes are counted but not stored. mark and restoreMark let a
 * caller roll the count and buffer back to an earlier position, and generateBodyText reads the two
 * flags to choose the final text.
 */
package ai.belmetor.library.networkinterception.delegate.extract

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.networkinterception.delegate.Utf8CodePointEvaluator
import ai.belmetor.library.networkinterception.util.isPlainTextByte
import ai.belmetor.library.networkinterception.util.isPlainTextBytes
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage
import ai.belmetor.library.util.extenstions.logMessage
import java.io.ByteArrayOutputStream

internal class BodyCaptureStream(
    private val sampleSizeBytes: Int,
    private val maxAllowedSizeBytes: Long,
    private val utf8CodePointEvaluator: Utf8CodePointEvaluator,
) : ByteArrayOutputStream() {
    /**
     * Turns false once a sampled chunk fails the plain-text check, and nothing sets it back to
     * true, so the body stays skipped.
     */
    private var shouldCollect = true
    private var limitReached = false
    /**
     * Counts every byte of a valid write, whether it is collected or not, so the limit and sample
     * checks see the body's real length.
     */
    private var bytesWritten: Long = 0

    private fun wouldExceedLimit(newContentSize: Int) =
        newContentSize + bytesWritten > maxAllowedSizeBytes

    private fun shouldCollectSample(bytes: ByteArray, off: Int, len: Int): Boolean {
        if (limitReached || !shouldCollect) {
            return false
        }

        if (wouldExceedLimit(len)) {
            limitReached = true
            reset()
            return false
        }

        // Past the sample the body has already passed, so its bytes are kept without further
        // checks.
        if (bytesWritten > sampleSizeBytes) {
            return shouldCollect
        }

        // Only the part of this chunk still inside the sample is checked. For example, with a
        // 10-byte sample, 4 bytes written and len 20, the first 6 bytes are tested. At exactly the
        // sample size the remainder is zero, takeIf gives null and the result falls back to true.
        shouldCollect = sampleSizeBytes
            .minus(bytesWritten)
            .takeIf { it > 0 }
            ?.let { remainingBytes ->
                isPlainTextBytes(
                    utf8CodePointEvaluator = utf8CodePointEvaluator,
                    data = bytes,
                    off = off,
                    len = minOf(remainingBytes.toInt(), len),
                )
            }
            ?: true

        if (!shouldCollect) {
            reset()
            "Body is not plain text, skipping body collection".logMessage()
        }
        return shouldCollect
    }

    private fun isValidRange(bytes: ByteArray, off: Int, len: Int): Boolean {
        // Empty or out-of-bounds writes fail here, and the caller then skips them entirely without
        // counting them.
        return off >= 0 && off < bytes.size && len > 0 && off + len <= bytes.size
    }

    private fun shouldCollectByte(value: Int): Boolean {
        if (limitReached || !shouldCollect) {
            return false
        }

        if (wouldExceedLimit(1)) {
            limitReached = true
            reset()
            return false
        }

        if (bytesWritten > sampleSizeBytes) {
            return shouldCollect
        }

        shouldCollect = isPlainTextByte(utf8CodePointEvaluator, value.toByte())
        if (!shouldCollect) {
            reset()
            "Body is not plain text, skipping body collection".logMessage()
        }
        return shouldCollect
    }

    private var markedPosition: Long? = null

    fun mark() {
        markedPosition = bytesWritten
    }

    fun clearMark() {
        markedPosition = null
    }

    /**
     * Moves bytesWritten back to the mark and trims the buffer to it when the mark is not past the
     * current count. For example, mark 5 with count 12 leaves count 5. Without a mark, both the
     * buffer and the counter are cleared. The limit and plain-text flags are left as they are.
     */
    fun restoreMark() {
        runCatching {
            markedPosition?.let {
                bytesWritten = it
                count = it.toInt().takeIf { currentCount -> currentCount <= count } ?: count
            } ?: run {
                reset()
                bytesWritten = 0
            }
        }.onFailure {
            val msg = constructErrorMessage(null, it)
            InstabugCore.reportError(it, msg)
            BelmetorSDKLogger.e("BELMETOR-Core", msg, it)
        }
    }

    fun shouldCollect(): Boolean {
        return shouldCollect
    }

    fun isLimitReached(): Boolean {
        return limitReached
    }

    fun getBytesWritten(): Long {
        return bytesWritten
    }

    fun getMaxAllowedSizeBytes(): Long {
        return maxAllowedSizeBytes
    }

    override fun write(value: Int) {
        runCatching {
            if (shouldCollectByte(value)) {
                super.write(value)
            }
            // This runs even when the byte is dropped, so a rejected body still moves toward the
            // limit.
            bytesWritten++
        }.onFailure {
            val msg = constructErrorMessage(null, it)
            InstabugCore.reportError(it, msg)
            BelmetorSDKLogger.e("BELMETOR-Core", msg, it)
        }
    }

    override fun write(b: ByteArray) {
        write(b, 0, b.size)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        runCatching {
            if (isValidRange(b, off, len)) {
                if (shouldCollectSample(b, off, len)) {
                    super.write(b, off, len)
                }

                bytesWritten += len
            }
        }.onFailure {
            val msg = constructErrorMessage(null, it)
            InstabugCore.reportError(it, msg)
            BelmetorSDKLogger.e("BELMETOR-Core", msg, it)
        }
    }
}
