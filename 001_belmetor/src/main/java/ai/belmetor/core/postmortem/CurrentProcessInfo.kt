package ai.belmetor.core.postmortem

import androidx.annotation.RestrictTo

/** Foreground status of a *current* process at detection time. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public data class CurrentProcessInfo(val importance: Int, val startEpochMicros: Long)
