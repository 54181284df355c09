package ai.belmetor.library.logscollection

/** Takes logs of one kind. */
fun interface Receiver<in T> {
    operator fun invoke(log: T)
}
