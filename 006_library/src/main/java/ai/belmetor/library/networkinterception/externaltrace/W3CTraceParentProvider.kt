package ai.belmetor.library.networkinterception.externaltrace

import ai.belmetor.library.internal.servicelocator.Provider

import kotlin.math.abs

/**
 * Pattern: 00-{trace-id}-{parent-id}-01
 *
 * @param timestampProvider provides the timestamp used in the trace-id
 * @param randomIntProvider provides pid for parent-id and end of trace-id
 * */
internal class W3CTraceParentProvider(
    private val timestampProvider: Provider<Number>,
    private val randomIntProvider: Provider<Number>
) : Provider<GeneratedTraceContext> {
    /**
     * fill 0's until value reaches 8 characters, or trims if it exceeds 8 characters
     */
    private fun String.padTo8Chars(): String =
        when {
            // Short values get leading zeros: "1a" becomes "0000001a".
            8 - length > 0 -> "0".repeat(8 - length) + this
            // Long values keep their last 8 characters: "123456789a" becomes "3456789a".
            8 - length < 0 -> substring(abs(8 - length))
            else -> this
        }

    override fun invoke(): GeneratedTraceContext {
        val timestamp = timestampProvider().toLong()
        val randomizedPID = randomIntProvider().toLong()
        val randomPID = randomizedPID.toString(16).padTo8Chars()
        val timestampString = timestamp.toString(16).padTo8Chars()
        // The 32-character trace id is timestamp, pid, timestamp, pid, 8 characters each.
        val genTraceId = "{timestamp}{pid}{timestamp}{pid}"
            .replace("{timestamp}", timestampString)
            .replace("{pid}", randomPID)
        // The 16-character parent id is this fixed 8-character prefix followed by the pid.
        val genParentId = "4942472d{pid}"
            .replace("{pid}", randomPID)
        val fullyGeneratedId = "00-{trace-id}-{parent-id}-01"
            .replace("{trace-id}", genTraceId)
            .replace("{parent-id}", genParentId)
        // The context holds the raw numbers, not their padded hex forms.
        return GeneratedTraceContext(
            randomizedPID,
            timestamp,
            fullyGeneratedId
        )
    }
}
