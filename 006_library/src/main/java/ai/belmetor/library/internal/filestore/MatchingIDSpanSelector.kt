/*
 * Selects the span directory whose name equals spanId, reusing the span's current directory when
 * its name already matches and otherwise delegating to SpanIdSelector; the result is cast
 * unchecked to the requested directory type.
 */
package ai.belmetor.library.internal.filestore

import androidx.annotation.VisibleForTesting

internal class MatchingIDSpanSelector<In : Span, SpanDir : Directory>(@get:VisibleForTesting val spanId: String) :
    SpanSelector<In, SpanDir> {

    override fun invoke(input: In): SpanDir? {
        val currentSpanDirectory = input.directory
        val target = if (currentSpanDirectory?.name == spanId) {
            currentSpanDirectory
        } else {
            SpanIdSelector<In, SpanDir>(spanId).invoke(input)
        }

        @Suppress("UNCHECKED_CAST")
        return target as SpanDir?
    }
}
