package ai.belmetor.library.networkinterception.delegate.extract

import ai.belmetor.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import ai.belmetor.library.networkinterception.delegate.validate.BodyOmittedMessage
import ai.belmetor.library.sanitize.Validator
import ai.belmetor.library.util.extenstions.logWarn
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import java.io.InputStream

/**
 * A class responsible for extracting and processing the body of a network request or response
 * represented as an `InputStream`.
 *
 * @property sampleSize The maximum number of bytes to read initially as a sample.
 * @property configurations Provides configuration settings for network interception.
 * @property plainTextValidator Validates whether the input stream content is plain text.
 */
internal class ImmediateInputStreamExtractor(
    private val sampleSize: Int,
    private val configurations: IBGNetworkInterceptionConfigurationProvider,
    private val plainTextValidator: Validator<ByteArray>,
) : BodyExtractor<InputStream, InputStream> {

    /**
     * Gets the maximum allowed body size from the configuration.
     *
     * @return The maximum allowed body size in bytes.
     */
    private val maxAllowedBodySize: Long
        get() = configurations.v2MaxAllowedBodySizeBytes

    /**
     * Reads a sample from the input stream as a byte array.
     *
     * The sample size is the smaller of `sampleSize` and the available bytes in the stream.
     *
     * @return The sampled byte array.
     */
    private fun readSample(stream: InputStream): ByteArray {
        // Also caps the sample at what is readable right now, so a short stream yields a shorter
        // sample.
        val read = minOf(sampleSize, stream.available())
        val buffer = ByteArray(read)
        stream.read(buffer, 0, read)
        return buffer
    }


    /**
     * Reads the remaining data from the input stream into the provided buffer.
     *
     * @param stream The input stream to read.
     * @param buffer The buffer in which the data is stored.
     * @param offset The starting offset of the data in the buffer.
     * @param recursionCounter Counter used to avoid StackOverflow errors.
     * @throws IOException If there is an error reading the stream.
     */
    private fun readRemaining(
        stream: InputStream,
        buffer: ByteArray,
        offset: Int,
        recursionCounter: Int,
    ) {
        val available = stream.available()
        when {
            // A Guard to avoid StackOverflow errors in case of an error in input stream `available` function
            available <= 0 || offset >= buffer.size || buffer.size < (offset + available) || recursionCounter <= 0 -> return
            else -> {
                val read = stream.read(buffer, offset, available)
                readRemaining(stream, buffer, offset + read, recursionCounter-1)
            }
        }
    }

    /**
     * Expands a byte array to a new size, filling extra space with zeros.
     *
     * @param current The current byte array.
     * @param newSize The new size to expand to.
     * @return The expanded byte array.
     */
    private fun expand(current: ByteArray, newSize: Int): ByteArray {
        // Zero-fills the tail, so bytes never read by readRemaining stay 0 in the final String.
        return ByteArray(newSize) { i -> if (i < current.size) current[i] else 0 }
    }

    override fun extract(body: InputStream, onBodyReady: (String?, Long?) -> Unit): InputStream? {
        // use closes the stream whether extraction succeeds or fails. Failures are logged and
        // reported rather than thrown.
        body.use {
            runCatching {
                // An oversized body is reported as the omission message plus its available byte
                // count, and is not read.
                if (body.available() > maxAllowedBodySize) {
                    onBodyReady(
                        BodyOmittedMessage.omittedMessage(maxAllowedBodySize),
                        body.available().toLong()
                    )
                } else {
                    // Read the first sample bytes from the input stream
                    val sample = readSample(body)

                    // The total size of the input stream is the remaining (available) bytes plus the sample size
                    val size = sample.size + body.available()

                    // Only the sample is checked, so the plain-text decision rests on the first
                    // sampleSize bytes.
                    if (plainTextValidator.isValid(sample)) {
                        val buffer = expand(sample, size)

                        // Read from the stream into the buffer to add the rest of the data
                        // to the sample data that we already read
                        readRemaining(body, buffer, sample.size, 5)
                        // Use the complete buffer to create the String
                        onBodyReady(String(buffer), size.toLong())
                    } else {
                        // If the stream could not be converted back to plain text,
                        // we can not add it into the report.
                        "Body is not plain text, skipping body collection".logWarn()
                        // Non-text bodies still report their size, with null text.
                        onBodyReady(null, size.toLong())
                    }
                }
            }.runOrLogAndReport(
                "ImmediateInputStreamExtractor: Failed to extract Body input stream", withThrowable = true
            )
        }
        // The stream has been consumed and closed, so there is nothing for the caller to pass on.
        return null

    }
}
