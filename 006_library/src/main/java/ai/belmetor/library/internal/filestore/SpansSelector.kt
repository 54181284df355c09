package ai.belmetor.library.internal.filestore

/** Picks span directories of a [Span]. */
fun interface SpansSelector<in In : Span, out Out : Directory> {
    operator fun invoke(input: In): List<Out>
}
