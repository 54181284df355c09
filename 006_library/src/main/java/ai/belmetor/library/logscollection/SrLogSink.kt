package ai.belmetor.library.logscollection

/** Takes the logs of a session recording, of any kind. */
fun interface SrLogSink {
    operator fun invoke(log: Any)
}
