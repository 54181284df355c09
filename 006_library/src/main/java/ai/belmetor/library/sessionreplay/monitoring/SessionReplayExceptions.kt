/*
 * Each class fixes a three-digit code and a message for SessionReplayException. The path-based
 * errors carry no cause, and the others wrap the throwable that failed.
 */
package ai.belmetor.library.sessionreplay.monitoring

// The coded errors of session replay; each code goes into the session's analytics errors.

internal class CompressedLogsMissingException(path: String) :
    SessionReplayException("601", "Compressed file missing: $path", null)

internal class SessionFileException(cause: Throwable) :
    SessionReplayException("602", "Compressing session logs failed", cause)

/**
 * Code 603 is for a missing directory; 606 is for a missing file.
 */
internal class DirectoryMissingException(path: String) :
    SessionReplayException("603", "Directory missing: $path", null)

internal class FileWriteException(cause: Throwable) :
    SessionReplayException("604", "Writing screenshot failed", cause)

internal class FileOperationException(cause: Throwable) :
    SessionReplayException("605", "Writing session log failed", cause)

internal class MissingFileException(path: String) :
    SessionReplayException("606", "File missing: $path", null)

internal class ScreenshotsZipException(cause: Throwable) :
    SessionReplayException("607", "Zipping session screenshots failed", cause)

/** Finalizing the ended sessions' directories failed. */
internal class SessionDirectoryCleanupEvent(cause: Throwable) :
    SessionReplayException("608", "Finalizing old sessions failed", cause)
