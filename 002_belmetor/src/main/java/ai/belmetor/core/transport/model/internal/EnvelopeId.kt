/*
 * Builds and parses 24-char lowercase hex envelope ids: 16 digits of a microsecond value, 5 digits
 * of random salt, then a 3-char suffix. Freshly made ids end in "000" and count as base; toBase
 * turns any id back into one. Equality, hashing, ordering and toString all use the string value
 * alone.
 */
package ai.belmetor.core.transport.model.internal

import java.util.Random

/** Identity of an envelope: 24 chars encoded as `[hex micros16][hex salt5]"000"`. */
public class EnvelopeId private constructor(public val value: String) : Comparable<EnvelopeId> {

    public companion object EnvelopeIdFactory {
        private val idPattern: Regex = Regex("[0-9a-f]{24}")

        private val random = Random()

        internal fun fromMicros(micros: Long): EnvelopeId = fromMicrosAndRandom(micros, random)

        internal fun fromMicrosAndRandom(micros: Long, rng: Random): EnvelopeId {
            // The bound 0x100000 gives 0..1048575, so "%05x" always yields exactly five digits.
            val salt20Bits: Int = rng.nextInt(0x0_100000) // 20-bit uniform integer: 0x00000..0xFFFFF
            // With micros=1 and salt=0xabc, this gives "0000000000000001" + "00abc" + "000".
            return EnvelopeId("%016x%05x000".format(micros, salt20Bits))
        }

        /** Returns null on malformed input. */
        public fun parseOrNull(value: String): EnvelopeId? =
            value.takeIf { it.matches(idPattern) }?.let(::EnvelopeId)
    }

    /**
     * Index 21 starts the last three chars, so ids from fromMicros are always base, while parsed
     * ids may not be.
     */
    public val isBase: Boolean get() = value.substring(21).equals("000")

    public val isDerived: Boolean get() = !isBase

    /** Replaces the last three chars with "000". */
    public fun toBase(): EnvelopeId =
        EnvelopeId(value.substring(0, 21) + "000")

    /** Lexicographic (= chronological) comparison. */
    override fun compareTo(other: EnvelopeId): Int = value.compareTo(other.value)

    override fun equals(other: Any?): Boolean =
        this === other || (other is EnvelopeId && other.value == value)

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = value
}
