package ai.belmetor.library.model

/** A console log line the host attaches to a report. */
class ConsoleLog
