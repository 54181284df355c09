package ai.belmetor.core.postmortem

import androidx.annotation.RestrictTo

/** Foreground transition times from the ledger (null if never observed). */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public data class ForegroundTransitions(
  val enteredForegroundAt: Long?,
  val leftForegroundAt: Long?,
)
