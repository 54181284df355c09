package ai.belmetor.library.internal.filestore

/** Picks one span directory of a [Span]. */
fun interface SpanSelector<in In : Span, out Out : Directory> {
    operator fun invoke(input: In): Out?
}
