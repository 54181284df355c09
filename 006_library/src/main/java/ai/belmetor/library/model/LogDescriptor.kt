package ai.belmetor.library.model

/** A named value that describes the logs that follow it in the logs file (e.g. a device detail). */
class LogDescriptor(val key: String, val value: String)
