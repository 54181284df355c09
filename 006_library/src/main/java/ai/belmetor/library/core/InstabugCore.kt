package ai.belmetor.library.core

/** Static access to the legacy core's state. */
object InstabugCore {
    /** There is no features cache yet, so database transactions stay on. */
    @JvmStatic
    fun isDatabaseTransactionDisabled(): Boolean = false
}
