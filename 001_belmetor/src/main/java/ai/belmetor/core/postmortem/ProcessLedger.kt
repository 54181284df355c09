package ai.belmetor.core.postmortem

import androidx.annotation.RestrictTo

/**
 * The process ledger of a process identified by [pid]. [sinceTimestamp] is when the process was
 * first observed; [foregroundTransitions] are its observed foreground transitions.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public data class ProcessLedger(
  val pid: Int,
  val sinceTimestamp: Long,
  val foregroundTransitions: ForegroundTransitions?,
)
