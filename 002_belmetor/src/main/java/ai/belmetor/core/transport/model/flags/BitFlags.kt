package ai.belmetor.core.transport.model.flags

/** Bit tests on envelope flag words. */
internal object BitFlags {
    fun has(flags: Int, mask: Int): Boolean = flags and mask != 0
}
