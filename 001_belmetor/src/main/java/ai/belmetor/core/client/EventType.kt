/*
 * Lists the event kinds; mapEventType must map each new constant.
 */
package ai.belmetor.core.client

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
enum class EventType {
    CRASH_ANR,
    CRASH_FORCE_RESTART,
    CRASH_JVM,
    CAUGHT_EXCEPTIONS,
}
