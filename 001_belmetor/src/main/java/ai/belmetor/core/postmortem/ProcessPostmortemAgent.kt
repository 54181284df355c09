package ai.belmetor.core.postmortem

import ai.belmetor.core.client.EventId
import androidx.annotation.RestrictTo

/**
 * Detects process-level evidence of the previous process from the handed-in [PostmortemInput].
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface ProcessPostmortemAgent {
  /** Detect previous-process evidence. */
  public fun detect(input: PostmortemInput): PostmortemResult

  /** Clean up after detection, given the events that were handed off. */
  public fun cleanup(handedOff: Set<EventId>)
}
