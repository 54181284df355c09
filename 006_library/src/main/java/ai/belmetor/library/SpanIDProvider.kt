/*
 * Supplies a span ID string. AppLaunchIDProvider implements it with a random UUID.
 */
package ai.belmetor.library

internal interface SpanIDProvider {
    val spanId: String
}
