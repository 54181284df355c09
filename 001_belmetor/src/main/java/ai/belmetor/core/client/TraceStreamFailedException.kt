package ai.belmetor.core.client

/** Thrown when the trace source fails during the stream pass, aborting the envelope body. */
class TraceStreamFailedException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
