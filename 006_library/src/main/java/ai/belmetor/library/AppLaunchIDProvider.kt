/*
 * Creates one random UUID span ID on first read, then returns that same value on every later read.
 */
package ai.belmetor.library

import java.util.UUID

internal object AppLaunchIDProvider : SpanIDProvider {

    override val spanId: String by lazy {
        UUID.randomUUID().toString()
    }
}
