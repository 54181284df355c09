/*
 * Pairs a raw output stream with the callback that receives its captured body text and size.
 */
package ai.belmetor.library.networkinterception.delegate.extract

import java.io.OutputStream

internal class OutputStreamWithCallback(
    internal val delegateStream: OutputStream,
    internal val onBodyReady: (String?, Long?) -> Unit
)
