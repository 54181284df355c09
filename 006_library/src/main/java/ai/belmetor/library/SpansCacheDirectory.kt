package ai.belmetor.library

import java.io.File

interface SpansCacheDirectory : SpanDirectoryBase {

    /**
     * Typed Any?, so callers must null-check and cast before using the value.
     */
    override fun getCurrentSpanDirectory(): File?

    override fun getOldSpansDirectories(): List<File>

    /** set the current active session's id
     *  if we are starting a new session
     *  setting that the session id to [spanId] parameter
     *  or any other id value to identify the spans folder ids on disk
     */
    override fun setCurrentSpanId(spanId: String?)
}
