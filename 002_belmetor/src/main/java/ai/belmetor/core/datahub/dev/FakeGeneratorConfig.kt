package ai.belmetor.core.datahub.dev

/**
 * Resolved generator config — what consumers read.
 */
internal data class FakeGeneratorConfig(
    val enabled: Boolean,
    val cadenceMs: Long,
    val burstSize: Int,
    val bgCadenceMs: Long,
    val multiPurposeEnabled: Boolean,
) {
    /**
     * A bgCadenceMs of 0 makes the generator stop its timer on onPause. BECeiling.DEFAULT is
     * derived from these values, so they are also the fallbacks for remote values.
     */
    companion object {
        /** Baked-in defaults — used when no remote-config payload has
         *  been resolved yet. */
        @JvmStatic
        val DEFAULT: FakeGeneratorConfig = FakeGeneratorConfig(
            enabled = false,
            cadenceMs = 2000L,
            burstSize = 5,
            bgCadenceMs = 0L,
            multiPurposeEnabled = true,
        )
    }
}
