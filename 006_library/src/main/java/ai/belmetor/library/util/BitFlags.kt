/*
 * Bit-mask helpers: addFlag sets bits with OR, hasFlag tests them with AND.
 */
package ai.belmetor.library.util

fun addFlag(value: Int, flag: Int): Int = value or flag

/**
 * True only when all set bits of bit are in value; hasFlag(6, 3) is false.
 */
fun hasFlag(value: Int, bit: Int): Boolean = (value and bit) == bit

@JvmName("hasFlagInfix")
infix fun Int.hasFlag(bit: Int): Boolean = hasFlag(this, bit)
