package ai.belmetor.library.networkinterception.delegate.extract

/**
 * Captures a body: [onBodyReady] gets its text (null when not plain text) and size; returns what
 * the caller must use in place of [body], or null when the body was consumed.
 */
internal interface BodyExtractor<IN, OUT> {
    fun extract(body: IN, onBodyReady: (String?, Long?) -> Unit): OUT?
}
