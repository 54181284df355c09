/*
 * Pairs a raw input stream with the callback that receives its captured body text and size.
 */
package ai.belmetor.library.networkinterception.delegate.extract

import java.io.InputStream

internal class InputStreamWithCallback(
    internal val delegateStream: InputStream,
    internal val onBodyReady: (String?, Long?) -> Unit
)
