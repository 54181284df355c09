package ai.belmetor.core.postmortem

import ai.belmetor.core.config.ResolvedConfig
import androidx.annotation.RestrictTo

/**
 * The input handed to a [ProcessPostmortemAgent]: [lastSeenConfig] is the last-seen config;
 * [processLedger] the previous process's ledger; [currentProcess] the current process's status.
 * Any may be null.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public data class PostmortemInput(
  val lastSeenConfig: ResolvedConfig?,
  val processLedger: ProcessLedger?,
  val currentProcess: CurrentProcessInfo?,
)
