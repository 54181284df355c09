package ai.belmetor.core.client

/** Thrown when an event that expects a trace has no readable trace source. */
class TraceExpectedMissingException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
