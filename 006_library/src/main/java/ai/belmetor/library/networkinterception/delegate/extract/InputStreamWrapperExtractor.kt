/*
 * Hands the body and callback to the factory and returns the stream it creates, without reading
 * anything. With CapturingInputStreamFactory, capture happens as the caller reads and closes that
 * stream.
 */
package ai.belmetor.library.networkinterception.delegate.extract

import ai.belmetor.library.factory.ParameterizedFactory
import java.io.InputStream

internal class InputStreamWrapperExtractor(
    private val streamWrapperFactory: ParameterizedFactory<InputStreamWithCallback, InputStream>
) : BodyExtractor<InputStream, InputStream> {

    override fun extract(body: InputStream, onBodyReady: (String?, Long?) -> Unit): InputStream {
        return streamWrapperFactory.create(InputStreamWithCallback(body, onBodyReady))
    }
}
