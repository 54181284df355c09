package ai.belmetor.core.postmortem

import ai.belmetor.core.client.Event
import androidx.annotation.RestrictTo

/**
 * What [ProcessPostmortemAgent.detect] returns. [attributedToProcess] is at most one process
 * event; [unattributed] holds the events not attributed to the process.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public data class PostmortemResult(
  val attributedToProcess: Event?,
  val unattributed: List<Event>,
) {
  /**
   * Shared no-event result; data-class equality makes any result with null attribution and an
   * empty list equal to EMPTY.
   */
  public companion object {
    /** A result with no events. */
    public val EMPTY: PostmortemResult = PostmortemResult(attributedToProcess = null, unattributed = emptyList())
  }
}
