package ai.belmetor.core.diagnostics

/**
 * Priority for Diagnostics signals, as int constants.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class DiagnosticPriority {
    /**
     * These are plain ints at runtime. The annotation has source retention only.
     */
    companion object {
        /** Normal priority. Default for `reportException`. */
        const val NORMAL: Int = 0

        /** High priority. */
        const val HIGH: Int = 1
    }
}
