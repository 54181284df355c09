package ai.belmetor.library.logscollection

/** Drops the collected logs that are no longer needed. */
fun interface Cleanser {
    operator fun invoke()
}
