package ai.belmetor.core.postmortem

import androidx.annotation.RestrictTo
import java.io.InputStream

/**
 * A raw byte source of platform trace history: a fresh [InputStream] over it on demand, or `null`
 * when no store exists. [knownLength] is the source's size, or null when it is not known.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface TraceSource {
  /** A fresh raw stream over the history, or `null` when no store exists. */
  public fun open(): InputStream?

  /** The store's byte size when known, else null. */
  public val knownLength: Long?
    get() = null
}
