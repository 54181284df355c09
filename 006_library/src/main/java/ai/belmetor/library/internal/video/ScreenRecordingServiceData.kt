/*
 * A mutable holder passed through the screen recording event bus that bundles a context, a result
 * code, the media projection intent and a sent flag. Every field starts as null, and each getter
 * returns null until its setter runs, so handlers must null-check.
 */
package ai.belmetor.library.internal.video

import android.content.Context
import android.content.Intent

internal class ScreenRecordingServiceData(
    private var context: Context? = null,
    private var resultOk: Int? = null,
    private var mediaProjectionIntent: Intent? = null,
    private var isSent: Boolean?=null
    ) {
    fun getContext(): Context? {
        return context
    }

    fun setContext(context: Context?) {
        this.context = context
    }

    fun getResultOk(): Int? {
        return resultOk
    }

    fun setResultOk(resultOk: Int?) {
        this.resultOk = resultOk
    }

    fun getMediaProjectionIntent(): Intent? {
        return mediaProjectionIntent
    }

    fun setMediaProjectionIntent(mediaProjectionIntent: Intent?) {
        this.mediaProjectionIntent = mediaProjectionIntent
    }

    fun isSent(): Boolean? {
        return isSent
    }

    fun setSent(isSent: Boolean?) {
        this.isSent = isSent
    }
}
