/*
 * Passes the body and callback to the factory and returns its stream without writing to it.
 * Nothing is captured here; the returned stream decides when onBodyReady runs.
 */
package ai.belmetor.library.networkinterception.delegate.extract

import ai.belmetor.library.factory.ParameterizedFactory
import java.io.OutputStream

internal class OutputStreamWrapperExtractor(
    private val streamWrapperFactory: ParameterizedFactory<OutputStreamWithCallback, OutputStream>
) : BodyExtractor<OutputStream, OutputStream> {

    override fun extract(body: OutputStream, onBodyReady: (String?, Long?) -> Unit): OutputStream {
        return streamWrapperFactory.create(OutputStreamWithCallback(body, onBodyReady))
    }
}
